package com.brimevio.valor;

import android.graphics.Point;

import java.io.IOException;
import java.util.HashMap;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * MapTile class represents an object that is displayed on the map. It can either be terrain, or it
 * can be a village.
 *
 */
public class MapTile {
	// Rally point symbols
	private int mRallySymbol = -1;

    // World map coordinates
    private int mWorldCoordX = -1;
    private int mWorldCoordY = -1;
    
    // Terrain type
    private int mTerrain = -1;
    
    // String form of the terrain type ("-1" for a blank tile, otherwise the terrain integer
    // converted to a string).
    private String mStringRep;
    
    // Various attributes that describe the village
    private String mVillageName;
    private int  mVillagePoints;
    private int  mVillageId;
    private boolean mIsBarbarian = false;
    private boolean mIsUsersVillage = false;
    
    // The user's ID
    private int     mUserId;
    
    // Various attributes that describe the user
    private boolean mTruceEnabled = false;
    private long     mTruceEnabledTS;    
    private int     mBegProtection = -1;
    private int      mUserPoints;
    private int       mGuildId;
    private String  mLogin;
    private boolean mHasGuild = false;
    private int      mGuildPoints;
    private String  mGuildTag;
    private String  mGuildName;
    
    // The continent that this tile belongs to
    private int mContinent;
    
    // The chunk coordinates that contain this tile (comma-delimited string "<x>,<y>")
    private String mChunkCoords;
    
    // ID of this tile
    private int mTileId;
    
    // Expiration time of this tile in milliseconds
    private long mExpiration;
    
    /**
     * Only the expiration is set here; the coordinates stay at -1 and the string form stays null
     * until set.
     */
    public MapTile(){
    	mExpiration = System.currentTimeMillis();
    }
    
	/**
	 * Constructor: this is used when creating a blank tile
	 * 
	 * @param wcx  The world map x-coordinate of the new tile
	 * @param wcy  The world map y-coordinate of the new tile
	 */
	protected MapTile(int wcx, int wcy) {
		mWorldCoordX = wcx;
		mWorldCoordY = wcy;
		mStringRep   = "-1";
		mExpiration = System.currentTimeMillis();
	}
	
	/**
	 * Constructor: this is used when creating a terrain object with a type
	 * 
	 * @param wcx      The world map x-coordinate of the new terrain
	 * @param wcy      The world map y-coordinate of the new terrain
	 * @param terrain  The terrain type
	 */
	protected MapTile(int wcx, int wcy, int terrain) {
		mWorldCoordX = wcx;
		mWorldCoordY = wcy;
		mTerrain     = terrain;
		mStringRep   = Integer.toString(terrain);
		mExpiration = System.currentTimeMillis();
	}
	
	/**
	 * Constructs a MapTile from information in a Json tile object.
	 * @param x   The world map x-coordinate of the new tile
	 * @param y   The world map y-coordinate of the new tile
	 * @param jp  The parser positioned inside the tile object
	 * @throws IOException 
	 * @throws JsonParseException 
	 */
	public MapTile(int x, int y, JsonParser jp) throws JsonParseException, IOException{
		// The parser must be positioned inside the tile object. The outer loop ends at that
		// object's END_OBJECT. Top-level fields other than "character" and "village" are stepped
		// over without being read.
		mWorldCoordX = x;
		mWorldCoordY = y;
		mExpiration = System.currentTimeMillis();
		
		// The field name is read before nextToken is called, so nextToken is only consumed when
		// the name matches. A "character" or "village" value that is not an object is consumed and
		// then skipped.
		JsonToken  current;
	    String     fieldName;
	    // tile object
		while (jp.nextToken() != JsonToken.END_OBJECT){
			// character, village, or is_barbarian
			fieldName = jp.getCurrentName();
			//	there is a character object (and no village)
			if ("character".equals(fieldName) && jp.nextToken() == JsonToken.START_OBJECT){
				// Each pass reads a field name and then advances onto its value. The value token
				// is left in current, which lets the "guild_info" check see START_OBJECT.
				while (jp.nextToken() != JsonToken.END_OBJECT){
					// turn the fieldname into a string
					fieldName = jp.getCurrentName();
					// move to the value
					current = jp.nextToken();
					// handle the fields of the character
					if ("bp".equals(fieldName)){ 
						// Only a value of 1 sets protection; any other value leaves the -1
						// default.
						if (jp.getIntValue() == 1){
							mBegProtection = 1;
						} 
					} else if ("total_points".equals(fieldName)){ 
						mUserPoints = jp.getIntValue();
					} else if ("login".equals(fieldName)){ 
						mLogin = jp.getText(); 
					} else if ("user_id".equals(fieldName)){
						setUserId(jp.getIntValue()); 
					} else if ("truce_enabled".equals(fieldName)){ 
						// Only 1 turns the truce on. Parsing never turns it off.
						if (jp.getIntValue() == 1){
							mTruceEnabled = true; 
						}
					} else if ("gid".equals(fieldName)){
						mGuildId = jp.getIntValue();
					} else if ("truce_enabled_ts".equals(fieldName)){
						mTruceEnabledTS = PMTime.dateFromServer(jp.getText()).getTime(); 
					} else if ("guild_info".equals(fieldName) && jp.getCurrentToken() == JsonToken.START_OBJECT){
						// Step past START_OBJECT. An empty guild_info ({}) lands straight on
						// END_OBJECT, so mHasGuild is true only when the object has at least one
						// field.
						current = jp.nextToken();
						mHasGuild = (current != JsonToken.END_OBJECT);
						// Each pass consumes a field name, its value, and the next token, e.g.
						// {"tag":"AB"} goes FIELD_NAME, VALUE_STRING, END_OBJECT.
						while (current != JsonToken.END_OBJECT){
							fieldName = jp.getCurrentName();
							current = jp.nextToken();
							
							if ("total_points".equals(fieldName)){
								mGuildPoints = jp.getIntValue();
							} else if ("tag".equals(fieldName)){
								mGuildTag = jp.getText();
							} else if ("name".equals(fieldName)){
								mGuildName = jp.getText();
							}
							current = jp.nextToken();
						}
					}
				}
			} else if ("village".equals(fieldName) && jp.nextToken() == JsonToken.START_OBJECT){
				// Same name-then-value pattern as the character object.
				while (jp.nextToken() != JsonToken.END_OBJECT){
					fieldName = jp.getCurrentName();
					current = jp.nextToken();
					
					if ("city_name".equals(fieldName)){
						mVillageName = jp.getText();
					} else if ("continent".equals(fieldName)){
						mContinent = jp.getIntValue();
					} else if ("points".equals(fieldName)){
						mVillagePoints = jp.getIntValue();
					} else if ("id".equals(fieldName)) {
						mVillageId = jp.getIntValue();
					} else if ("is_barbarian".equals(fieldName)){
						// Only 1 marks the village as barbarian.
						mIsBarbarian = jp.getIntValue() == 1;
					}
				}
			} 
		}
	}
	
	/**
	 * Constructor: this is used when creating a tile from a point.
	 * @param point
	 */
	protected MapTile(Point point) {
		mWorldCoordX = point.x;
		mWorldCoordY = point.y;
		mStringRep = "-1";
		mExpiration = System.currentTimeMillis();
	}

	/**
	 * Retrieves the rally icon to draw at this tile's coordinates, if any.
	 * @return the rally symbol index, or -1 if there is none
	 */
	protected int getRallySymbol(){
		// The key has the form "<x>,<y>" and must match RallyEvent.coords exactly. When several
		// events share these coordinates, the last one with a recognised type decides the symbol.
		// Unrecognised types leave the previous value.
		mRallySymbol = -1;
		String coords = mWorldCoordX + "," + mWorldCoordY;
		for (RallyEvent r : MapConstants._rally_events){
			if (r.coords.equals(coords)){
				if (r.type.equals("oa")){
					mRallySymbol = 0;
				} else if (r.type.equals("os")){
					mRallySymbol = 1;
				} else if (r.type.equals("ora")){
					mRallySymbol = 2;
				} else if (r.type.equals("orp")){
					mRallySymbol = 3;
				} else if (r.type.equals("ia")){
					mRallySymbol = 4;
				}
			}
		}
		return mRallySymbol;
	}
	
	// MARK: Attribute getters
	protected int   getWorldCoordX()     { return mWorldCoordX;    }
	protected int   getWorldCoordY()     { return mWorldCoordY;    }
	protected Point getCoords()          { return new Point(mWorldCoordX, mWorldCoordY);            }
	protected String  getStringRep()       { return mStringRep;      }
	/**
	 * Tiles built from a point or from bare coordinates keep mTerrain at -1, so they are not
	 * terrain.
	 */
	protected boolean isTerrain()          { return mTerrain >= 0;   }
	protected int     getTerrainType()     { return mTerrain;        }
	protected String  getVillageName()     { return mVillageName;    }
	protected int     getVillagePoints()   { return mVillagePoints;  }
	protected int     getVillageId()       { return mVillageId;      }
	protected boolean isBarbarian()        { return mIsBarbarian;    }
	protected int     getUserId()          { return mUserId;         }
	/**
	 * When the global truce map is present and holds this village id as a decimal string key, its
	 * value replaces the parsed flag and is stored on the tile. Otherwise the parsed flag is
	 * returned.
	 */
	protected boolean isTruceEnabled(){ // checks to see if this city is in `MapConstants._truce`
		if (MapConstants._truce == null){
			return mTruceEnabled;
		} else {
			String village_id = Integer.toString(this.getVillageId());
			if (MapConstants._truce.containsKey(village_id)){
				this.mTruceEnabled = MapConstants._truce.get(village_id);
			}
			return this.mTruceEnabled;
		}
	}
	protected int     getContinent()       { return mContinent;      }
	protected String  getChunkCoords() {
		if(mChunkCoords == null)
			mChunkCoords = (mWorldCoordX - (mWorldCoordX % 6)) + "," + (mWorldCoordY - (mWorldCoordY % 6));
		return mChunkCoords;
	}
	protected int     getTileId()        { return mTileId;        }
	protected long    getExpiration()    { return mExpiration;    }
	protected int     getUserPoints()    { return mUserPoints;    }
	protected String  getLogin()         { return mLogin;         }
	protected boolean hasGuild()         { return mHasGuild;      }
	protected int     getGuildPoints()   { return mGuildPoints;   }
	protected String  getGuildTag()      { return mGuildTag;      }
	protected String  getGuildName()     { return mGuildName;     }
	protected int     getGuildId()       { return mGuildId;       }
	protected int     getBeginnersProtection(){ return mBegProtection; }
	protected long 	  getTruceEnabledTimestamp(){ return mTruceEnabledTS; }
	
	// MARK: Attribute setters
	protected void setTerrain(int terrain)           { mTerrain       = terrain;     }
	protected void setVillageName(String name)       { mVillageName   = name;        }
	protected void setVillageId(int id)              { mVillageId     = id;          }
	protected void setWorldCoordX(int wcx)           { mWorldCoordX   = wcx;         }
	protected void setWorldCoordY(int wcy)           { mWorldCoordY   = wcy;         }
	protected void setVillagePoints(int vp)          { mVillagePoints = vp;          }
	protected void setIsBarbarian(boolean iB)        { mIsBarbarian   = iB;          }
	protected void setUserId(int user_id)  		     {
														mUserId = user_id;
														// Ownership is decided against MapConstants.user_id
														// at the moment the id is set. isUsersVillage
														// returns this stored result.
														mIsUsersVillage = mUserId == MapConstants.user_id;
													 }
	protected boolean isUsersVillage(){
		return mIsUsersVillage;
	}
	protected boolean isEnemy(){
		// Barbarian villages are never counted as enemy, ally or NAP, whatever their guild id.
		// Guild ids in GuildModel are strings and are parsed to int for the comparison.
		if(isBarbarian()) return false;
		if(MapConstants._enemies != null)
			for(GuildModel model : MapConstants._enemies){
				if (getGuildId() == Integer.parseInt(model.getGuildId())){
					return true;
				}
			}
		return false;
	}
	protected boolean isAlly(){
		// Same rule as isEnemy, checked against the allies list.
		if(isBarbarian()) return false;
		if(MapConstants._allies != null)
			for(GuildModel model : MapConstants._allies){
				if (getGuildId() == Integer.parseInt(model.getGuildId())){
					return true;
				}
			}
		return false;
	}
	protected boolean isNap(){
		// Same rule as isEnemy, checked against the NAP list.
		if(isBarbarian()) return false;
		if(MapConstants._naps != null)
			for(GuildModel model : MapConstants._naps){
				if (getGuildId() == Integer.parseInt(model.getGuildId())){
					return true;
				}
			}
		return false;
	}
	protected void setTruceEnabled(boolean tE)       { mTruceEnabled  = tE;          }
	protected void setContinent(int continent)		 { mContinent     = continent;   }
	protected void setChunkCoords(String chunk)      { mChunkCoords   = chunk;       }
	protected void setTileId(int id)  				 { mTileId        = id;          }
	protected void setUserPoints(int points)         { mUserPoints    = points;      }
	protected void setLogin(String login)            { mLogin         = login;       }
	protected void setHasGuild(boolean hG)		     { mHasGuild      = hG;          }
	protected void setGuildPoints(int points)        { mGuildPoints   = points;      }
	protected void setGuildTag(String tag)           { mGuildTag      = tag;         }
	protected void setGuildName(String name)         { mGuildName     = name;        }
	protected void setBegProtection(int bP)          { mBegProtection = bP;          }
	protected void setGuildId(int gId)               { mGuildId       = gId;         }
	protected void setTruceEnabledTS(long ts)        { mTruceEnabledTS= ts;          }
	protected void setExpiration(long expiration)    { mExpiration    = expiration;  }
	

    @Override
    public String toString(){
    	return "X: " + mWorldCoordX +
                "\nY: " + mWorldCoordY +
                "\nTerrain:  " + mTerrain +
                "\nVillageName: " + mVillageName +
                "\nVillageId: " + mVillageId +
                "\nVillagePoints: " + mVillagePoints +
                "\nIsBarbarian: " + mIsBarbarian +
                "\nUserId: " + mUserId +
    	        "\nTruceEnabled: " + mTruceEnabled +
                "\nContinent: " + mContinent +
                "\nChunkCoords: " + mChunkCoords +
                "\nTileId: " + mTileId +
                "\nUserPoints: " + mUserPoints +
                "\nLogin: " + mLogin +
                "\nHasGuild: " + mHasGuild +
                "\nGuildPoints: " + mGuildPoints +
                "\nGuildTag: " + mGuildTag +
                "\nGuildName: " + mGuildName +
    			"\nBegProtection: " + mBegProtection +
                "\nGuildId: " + mGuildId +
                "\nTruceEnabled: " + mTruceEnabledTS +
                "\nExpiration: " + mExpiration +
                "RallySymbol: " + mRallySymbol;
    		
	} 
	
}
