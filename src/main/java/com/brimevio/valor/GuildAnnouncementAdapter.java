package com.brimevio.valor;

import android.content.Context;

import java.util.HashMap;

/**
 * Keeps the latest guild news text and mirrors it into the user's guild model before the base
 * adapter handles the rest of the response.
 */
public class GuildAnnouncementAdapter extends Adapter {

    private String mAnnouncement;

    public GuildAnnouncementAdapter(Context anActivity) {
        super(anActivity);

        // Start with the guild news stored in the guild model
        mAnnouncement = mCallingActivity.delegate.getUser_2().getGuildModel().getAnnouncement();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void updateData(HashMap<String, Object> theData, boolean reverse) {
        // Grab the guild news announcement from the server response
        if (theData.containsKey("guild_info")) {
            HashMap<String, Object> guildInfo = (HashMap<String, Object>) theData.get("guild_info");
            if (guildInfo.containsKey("news")) {
                // Without a "news" key the previous text is kept and written back to the model
                // unchanged.
                mAnnouncement = guildInfo.get("news").toString();
            }

            // Set (or update) the guild news
            mCallingActivity.delegate.getUser_2().getGuildModel().setAnnouncement(mAnnouncement);
        }

        // Remove the "guild_info" portion of the response so that it doesn't interfere with the list
        theData.remove("guild_info");

        // Defer to the base method
        super.updateData(theData, reverse);
    }

    protected String getAnnouncement() {
        return mAnnouncement;
    }
}
