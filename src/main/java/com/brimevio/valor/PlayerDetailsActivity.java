/*
 * Shows one player's profile: a title with their name, score and rank rows, a guild row, actions
 * to message or invite the player, and the list of their cities. The data comes either from a
 * server request built from the id in a launching link or from a serialized map passed in the
 * intent. The adapter holds that data, and doLayout builds the rows from it. Rows are tagged with
 * strings, and onClick dispatches on the tag to open mail composition or to request the city,
 * guild profile or invite endpoints through the shared connection manager.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

public class PlayerDetailsActivity extends PMActivity {
	/**
	 * Adapter used for this view
	 */
	PlayerDetailsAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup is skipped entirely when the base class has set mStartingIntro.
		if(mStartingIntro) {
			return;
		}
		
		mAdapter = new PlayerDetailsAdapter(this);
		// Also hands the adapter to the base class field.
		pmAdapter = mAdapter;
		
		Uri uri = getIntent().getData();
		// A link launch fetches the player by the id parsed from the URI, with the adapter
		// handling the response. Otherwise the intent must carry the serialized map under "extra".
		if( uri != null ) {
			HashMap<String,Object> param = new HashMap<String,Object>();
			param.put("target_uid", Linkifier.getIdFromUri( uri.toString() ));

			Connection c = new Connection( mAdapter, "base_server", "maps/user", param );
			ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.IMMEDIATE_PRIORITY, c );
		} else {
			@SuppressWarnings("unchecked")
			HashMap<String,Object> data = (HashMap<String,Object>) getIntent().getExtras().getSerializable("extra");
			mAdapter.updateData(data, false);
		}
	}
	
	@Override
	public void refreshAction( HashMap<String,Object> param ) {
		// A null param is replaced by a new map. "spin" is added before the base call so that call
		// sees it, and target_uid is added after. The response goes to this activity at background
		// priority.
		if(param == null) {
			param = new HashMap<String,Object>();
		}
		param.put("spin", "1");
		super.refreshAction( param );

		param.put("target_uid", mAdapter.getUID());
		Connection c = new Connection( this, "base_server", "maps/user", param );
		ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.BACKGROUND_PRIORITY, c );
	}
	
	@Override
	protected void doLayout() {
		super.doLayout();
		
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		int w = (int) (4f * CompatibilityTester.compatibilityRatio);
		
		mTitleBar = new TitleBar(this, mAdapter.getPlayerName(), PMTime.timeDelta);
		mContentView.addView( mTitleBar );

		ImageView imageView = new ImageView(this);
		imageView.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView( imageView );
		
		if( mAdapter.getScoresAndRanks() != null ) {
			// Adds one row per key across all the maps, with the key on the left and its value on
			// the right, so a map holding two entries yields two rows.
			for( HashMap<String, String> model : mAdapter.getScoresAndRanks() ) {
				for( String key : model.keySet() ) {
					TextCell cellLayout = new TextCell( this );
					cellLayout.setLeftText( key );
					cellLayout.setRightText( model.get(key) );
					cellLayout.setTextColor( getResources().getColor(R.color.newScrollColor) );
					cellLayout.setArrowVisibility( View.GONE );
					mCellLayout.addView( cellLayout );
				}
			}
		}

		// The guild row is clickable only when a guild name exists; otherwise it shows the
		// translated "None".
		boolean hasGuild = mAdapter.getGuildName() != null;
		TextCell guild = new TextCell( this, false, null, hasGuild, 1 );
		guild.setLeftText("Guild");
		if(hasGuild) {
			guild.setRightText( mAdapter.getGuildName() );
		} else {
			guild.setRightText( Translator.translate("None") );
		}
		guild.setTextColor( getResources().getColor(R.color.newScrollColor) );
		guild.setOnClickListener(this);
		guild.setTag("guild");
		guild.setArrowVisibility( View.GONE );
		mCellLayout.addView( guild );

		// The invite and message actions appear only for other players. The invite row also
		// requires the viewer's guild model to be present and to report admin.
		if( !delegate.getUser_2().getUID().equals( mAdapter.getUID() ) ) {
			if( delegate.getUser_2().getGuildModel() != null && delegate.getUser_2().getGuildModel().isAdmin() ) {
				TextImageCell sendGuild = new TextImageCell( this, "guild_invite_img", true );
				sendGuild.setText( "Send Guild Invite" );
				sendGuild.setTag("send_invite");
				sendGuild.setImagePadding(w, w, w, w);
				sendGuild.setTextColor( getResources().getColor(R.color.newScrollColor) );
				sendGuild.shouldDrawBot = false;
				sendGuild.setOnClickListener( this );
				mCellLayout.addView( sendGuild );
			}
			
			TextImageCell send = new TextImageCell( this, "send_message_img", true );
			send.setText( "Send Message" );
			send.setTag("send_message");
			send.setTextColor( getResources().getColor(R.color.newScrollColor) );
			send.setImagePadding(w, w, 0, w);
			send.shouldDrawBot = false;
			send.setOnClickListener( this );
			mCellLayout.addView( send );
		}

		ArrayList<VillageModel> villages = mAdapter.getVillages();
		if(villages != null && villages.size() > 0) {
			TextCell cityLabel = new TextCell( this, true );
			cityLabel.setLeftText(Translator.translate("Cities"));
			cityLabel.setRightText( Integer.toString(villages.size()) );
			cityLabel.setTextColor(getResources().getColor(R.color.newScrollColor));
			cityLabel.setArrowVisibility( View.GONE );
			mCellLayout.addView( cityLabel );
			
			for( VillageModel model : villages ) {
				TextCell cellLayout = new TextCell( this, false, null, true, 1 );
				// Left text is the name, the coords in parentheses and then "R" plus the region.
				// The right text appends "P" to the points, so 120 shows "120P".
				cellLayout.setLeftText( String.format("%s (%s) R%s", model.getName(), model.getCoords(), model.getRegion()));
				cellLayout.setRightText( model.getPoints() + "P");
				cellLayout.setTextColor( getResources().getColor(R.color.newScrollColor) );
				cellLayout.setOnClickListener(this);
				cellLayout.setTag("village");
				// The model is stored under a second tag key, so onClick can recover it while the
				// string tag still routes the click.
				cellLayout.setTag( R.id.villageModel, model );
				cellLayout.setPadding(0, 5, 0, 5);
				mCellLayout.addView( cellLayout );
			}
			
			LinearCellView bottomPadding = new LinearCellView( this );
			bottomPadding.shouldDrawBot = false;
			// A full-width spacer 2 px tall that closes the city list.
			bottomPadding.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 2 )) ;
			mCellLayout.addView( bottomPadding );
		}
		
		setLayout();
	}
	
	@Override
	public void onClick(View v) {
		// The base handler runs first, then null views are ignored before the tag is read.
		super.onClick(v);
		if(v == null) {
			return;
		}
		Object tag = v.getTag();
		
		if( "send_message".equals( tag ) ) {
			Intent messageIntent = new Intent( PlayerDetailsActivity.this, MailComposeActivity.class );
			messageIntent.putExtra( "login", mAdapter.getPlayerName() );
			PlayerDetailsActivity.this.startActivity( messageIntent );
		} else if( "village".equals( tag ) ) {
			// The model stored on the row during doLayout supplies the coords and id for the city
			// request.
			VillageModel vm = (VillageModel) v.getTag(R.id.villageModel);

			HashMap<String,Object> param = new HashMap<String,Object>();
			param.put( "new_intent", CityDetailsActivity.class );
			param.put( "coords", vm.getCoords() );
			param.put( "target_vid", vm.getGuildID() );
			
			Connection c = new Connection( mAdapter, "base_server", "maps/village", param );
			ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.IMMEDIATE_PRIORITY, c );
		} else if( "guild".equals( tag ) ) {
			// Without a guild name, clicking the row sends no request.
			if(mAdapter.getGuildName() != null) {
				HashMap<String, Object> param = new HashMap<String,Object>();
				param.put( "new_intent", GuildProfileActivity.class );
				param.put( "id", mAdapter.getGuildID() );
				
				Connection guild = new Connection( this, "base_server", "g/profile", param );
				ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.IMMEDIATE_PRIORITY, guild );
			}
		} else if( "send_invite".equals( tag ) ) {
			HashMap<String,Object> param = new HashMap<String,Object>();
			param.put( "login", mAdapter.getPlayerName() );
			// This row is only added when the viewer's guild model was present at layout time.
			param.put( "id", delegate.getUser_2().getGuildModel().getGuildId() );
			Connection c = new Connection( new GuildInviteAdapter( this ), "base_server", "g/invite", param );
			ConnectionManager.getConnectionManager().addConnectionAndLaunch( ConnectionManager.IMMEDIATE_PRIORITY, c );
		}
	}
}
