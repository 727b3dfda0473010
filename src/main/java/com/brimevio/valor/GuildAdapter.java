package com.brimevio.valor;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Guild Adapter is used to parse data coming in from Guild connections.  Data
 * is stored in the User_2 object.
 */
public class GuildAdapter extends Adapter
{
	/**
	 * The constructor requires the context to be a PMActivity.
	 */
	private PMActivity mCtx;
	
	//For creating the guild, we'll need to save these strings temporariliy.
	private String mRequestedName, mRequestedTag, mRequestedDescription; 

	public GuildAdapter(Context ctx)
	{	
		super(ctx);
		mCtx = (PMActivity) ctx;
		
		// Ensures a guild model exists, so later reads of it are non-null.
		if (mCtx.delegate.getUser_2().getGuildModel() == null)
		{
			mCtx.delegate.getUser_2().setGuildModel(new GuildModel());
		}
	}
	
	protected void setRequestedName(String name)
	{
		this.mRequestedName = name;
	}
	
	protected String getRequestedName()
	{
		return this.mRequestedName;
	}
	
	protected void setRequestedTag(String tag)
	{
		this.mRequestedTag = tag;
	}
	
	protected String getRequestedTag()
	{
		return this.mRequestedTag;
	}
	
	protected void setRequestedDescription(String description)
	{
		this.mRequestedDescription = description;
	}
	
	protected String getRequestedDescription()
	{
		return this.mRequestedDescription;
	}
	
	/** Check for the guild to see if the user has guild information or if the 
	 * user has guild invites
	 */
	@Override
	public void updateData(HashMap<String, Object> data, boolean newPage)
	{		
		if (data.get("guild_info") != null)
		{
			HashMap<String, Object> body = (HashMap<String, Object>) data.get("body");
			HashMap<String, Object> guildInfo = (HashMap<String, Object>) data.get("guild_info");
			
			if (body != null)
			{
				// REFRESH_ACTION must be stored as an Integer for this cast.
				if (body.containsKey("REFRESH_ACTION") &&
					(Integer)body.get("REFRESH_ACTION") != 0)
				{
					if (body.containsKey("id") && Integer.parseInt(body.get("id").toString()) != -1)
					{
						//Clear out the cached guild information to force a refresh.
						data.remove("guild_info");
					}
				}
			}
			
			//Guild details are present when the player belongs to a guild.
			if (guildInfo.get("news") != null || guildInfo.get("body") != null)
			{	
				GuildModel guild = mCtx.delegate.getUser_2().getGuildModel();
				String id = guildInfo.get("id").toString();
				String name = guildInfo.get("name").toString();
				String tag = guildInfo.get("tag").toString();
				String description = guildInfo.get("description").toString();
				int admins = Integer.parseInt(guildInfo.get("num_admins").toString());
				ArrayList<HashMap<String, Object>> guildDetails = (ArrayList<HashMap<String, Object>>) guildInfo.get("guild_details");
				HashMap<String, Object> diplomacyHash = (HashMap<String, Object>) guildInfo.get("diplomacy");
				
				if (diplomacyHash != null) 
				{
					guild.setDiplomacy(diplomacyHash);
				}
				
				guild.setGuildId(id);
				guild.setGuildName(name);
				guild.setGuildDescription(description);
				guild.setGuildTag(tag);
				guild.setGuildDetails(guildDetails);
				guild.setNumberOfAdmins(admins);

				//Determine the user's level from the member list.
				if (guildInfo.containsKey("members"))
				{
					ArrayList<HashMap<String, Object>> members = 
						(ArrayList<HashMap<String, Object>>) guildInfo.get("members");
					HashMap<String, Object> member = null;
					
					for (int i = 0; i < members.size(); i++)
					{
						member = members.get(i);
						
						// There is no break, so the last matching member sets the level.
						if (member.get("login").equals(mCtx.delegate.getUser_2().getLogin()))
						{
							int level = Integer.parseInt(member.get("level").toString());
							guild.setLevel(level);
							
							//'0' is the level of admin
							if (level == 0)
							{
								guild.setIsAdmin(true);
							}
						}
					}
				}
				
				//Check to see if the player is an admin of guild.
				if (Integer.parseInt(guildInfo.get("admin").toString()) == 1)
				{
					guild.setIsAdmin(true);
				} 
				else
				{
					guild.setIsAdmin(false);
				}
			}
			else if (guildInfo.get("invites") != null)
			{
				//These would be the invites that the user is getting to join a guild.
				ArrayList<HashMap<String, Object>> guildInvites;
				HashMap<String, Object> invite;
				guildInvites = (ArrayList<HashMap<String, Object>>) guildInfo.get("invites");
				String guildName, guildId;
				
				// Replaces the model with a new one holding only the invites. An empty list keeps
				// the existing model.
				if (guildInvites.size() > 0)
				{
					GuildModel guild = new GuildModel();
					
					for (HashMap<String, Object> i : guildInvites)
					{
						guildName = i.get("gname").toString();
						guildId = i.get("vgid").toString();
						guild.addInvite(new GuildInvite(guildName, guildId));
					}
					
					mCtx.delegate.getUser_2().setGuildModel(guild);
				}
			}
		}
		
		// Receives data with guild_info possibly removed above.
		super.updateData(data, newPage);
	}
}
