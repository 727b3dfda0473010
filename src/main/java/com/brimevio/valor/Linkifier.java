/*
 * Turns tagged markup such as [player id=7]Bob[/player] into plain display text and records each
 * tag's name, id and type. The constructor runs the player, guild and coord patterns in that
 * order, and each pass works on the text left by the one before. linkify adds a link per recorded
 * tag, and getIdFromUri pulls the id back out of such a link.
 */
package com.brimevio.valor;

import android.text.util.Linkify;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Linkifier {
	private String mRegexedText;
	ArrayList<BBCode> mCodes;

	private static final int TYPE = 0;
	private static final int ID = 2;
	private static final int NAME = 3;

	public Linkifier(String text) {
        
		Pattern[] regexps = {
			Pattern.compile("\\[player id=([0-9]+)\\]([^\\]]*)\\[/player\\]"),
			Pattern.compile("\\[guild id=([0-9]+)\\]([^\\]]*)\\[/guild\\]"),
			Pattern.compile("\\[coord id=([0-9,]+)\\]([^\\]]*)\\[/coord\\]")};

		String [] types = {"player", "guild", "coord"};

		mCodes = new ArrayList<BBCode>();
		String x = text;
		String regexedText = "";

		for (int i = 0; i < regexps.length; i++) {
			Pattern pattern = regexps[i];
			String type = types[i];
			Matcher match = pattern.matcher(x);

			boolean regexed = false;
			
			// Example: "hi [player id=7]Bob[/player]!" gives the prefix "hi Bob", records (Bob, 7,
			// player) and leaves "!" to search next. The matcher is rebuilt on the shortened text
			// each time round.
			while (match.find()) {
				regexed = true;
				String id = match.group(1);
				String name = match.group(2);
				mCodes.add(new BBCode(name, id, type));
				String regexedPart = x.substring(0, match.end());
				x = x.substring(match.end(), x.length());
				match = pattern.matcher(x);

				regexedPart = pattern.matcher(regexedPart).replaceFirst(Matcher.quoteReplacement(name));
				regexedText += regexedPart;
			}

			// A pass that is not the last folds its output back into x for the next pattern. The
			// last pass appends whatever text followed its final match.
			if (regexed && i < regexps.length - 1) {
				x = regexedText + x;
				regexedText = "";
			}
			else if (i == regexps.length - 1) {
				regexedText += x;
			}
		}

		mRegexedText = regexedText;
    }

	public String getRegexedText() {
		return mRegexedText;
	}

	public void linkify(TextView view) {
		for (int i = 0; i < mCodes.size(); i++) {
			Linkify.addLinks(view, Pattern.compile(Pattern.quote(mCodes.get(i).getCode())), "com.brimevio.protos." + mCodes.get(i).getType() + "://" + mCodes.get(i).getId() + "/");
		}
	}

	public static String getIdFromUri(String uri){
		return uri.toString().split("/")[2];
	}

}
