/*
 * Shows an inbox screen with two tabs, battle reports (selection 0) and mail (selection 1), as
 * cells built from a MailReportAdapter. onCreate picks the starting tab from the "menu_selection"
 * entry of the intent's "extra" body and feeds that same extra map to the adapter. refreshAction
 * and menuButtonAction ask the server for the list of the current tab, with the adapter receiving
 * the reply. doLayout turns the adapter's per-index lists into cells. onClick opens a report
 * (request 100), the composer, or a mail fetch tied to request 101. onActivityResult handles
 * result code 4 for requests 100 and 101.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MailReportsActivity extends PMActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// During the intro nothing below runs, so mAdapter stays null for this instance.
		if (mStartingIntro) return;
		
		mAdapter = new MailReportAdapter(this);
		pmAdapter = mAdapter;
		
		// The "extra" map may hold a "body" map whose "menu_selection" chooses the first tab;
		// without either, the reports tab (0) is used.
		HashMap<String, Object> extra = (HashMap<String, Object>) this.getIntent().getExtras().getSerializable("extra");
		
		HashMap<String, Object> body = null;
		
		Object menuSel = null;
		
		if (extra != null) {
			body = (HashMap<String, Object>) extra.get("body");
			if (body != null)
				menuSel = body.get("menu_selection");
		}

		if (body != null && menuSel != null)
		{
			mMenuSelection = (Integer)menuSel;
		}
		else
		{
			mMenuSelection = 0;
		}
		
		if (mMenuSelection == 0)
		{
			// Opening on the reports tab resets the shared "new_report" entry to "0".
			delegate.datalist.put("new_report", "0");
		}
		// The whole extra map, not just its body, is handed to the adapter.
		mAdapter.updateData((HashMap<String, Object>) this.getIntent().getExtras().getSerializable("extra"), false);
	}
	
	@Override
	public void refreshAction(HashMap<String, Object> userData) {
		if (userData == null)
			userData = new HashMap<String, Object>();
		
		// "spin" is set before super.refreshAction so the parent sees it too.
		userData.put("spin", "1");
		super.refreshAction(userData);
		
		// The endpoint follows the current tab: reports for 0, mail for 1. The adapter is the
		// connection's receiver, and the request runs at background priority.
		String server= "r/get_all_reports";
		if (mMenuSelection == 1)
			server = "r/get_mail";
		
		Connection con = new Connection(mAdapter, "base_server", server, userData);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, con);
	}
	
	@Override
	protected void doLayout()
	{
		super.doLayout();
		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
		
		//title bar
		mTitleBar = new TitleBar(this, Translator.translate("Inbox"), PMTime.timeDelta, canGoBack, true);
		mContentView.addView(mTitleBar);
		
		//buttons
		MenuButtons mb = new MenuButtons(this, 2, mMenuSelection);
		mb.setTextSize(12);
		
		String mailTab = "Mail";
		// The mail tab shows its unread count only when it is non-zero, so 3 new mails give "Mail
		// (3)" and none gives "Mail".
		if (mAdapter.getNewMails() != 0)
			mailTab = String.format("Mail (%d)", mAdapter.getNewMails());

		mb.setTexts(new String[]{"Reports", mailTab});
		mContentView.addView(mb);
		
		boolean isReports = (mMenuSelection == 0);
		
		// Titles, dates and read flags are separate lists read in step by index i, so for each tab
		// they must have the same length and order.
		ArrayList<String> titles = null;
		if (isReports)
			titles = mAdapter.getReportTitles();
		else
			titles = mAdapter.getMailTitles();
		
		
		ArrayList<Date> dates = null;
		if (isReports)
			dates = mAdapter.getReportDates();
		else
			dates = mAdapter.getMailDates();

		ArrayList<Boolean> r = null;
		if (isReports)
			r = mAdapter.getReportRead();
		else
			r = mAdapter.getMailRead();
		
		// Only the mail tab gets the full-width compose button. It is added before the mail cells,
		// so it sits at the top of the list.
		if (!isReports)
		{
			LinearCellView lcv = new LinearCellView(this);
			// This pad is the inherited value; the local pad below exists only in the empty-list
			// branch.
			lcv.setPadding(0, pad, 0, pad);
			
			//compose mail button
			Button b = new Button(this);
			b.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			b.setText(Translator.translate("Compose Mail"));
			b.setOnClickListener(this);
			// The "compose" tag is how onClick recognises this button.
			b.setTag("compose");
			b.setShadowLayer(0.1f, 0.f, 1f, Color.argb(0x4d, 0xff, 0xff, 0xff));
			b.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
			b.setTypeface(ValorTypeface.getTrajan());
			b.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18*CompatibilityTester.compatibilityRatio);

			
			lcv.addView(b);
			mCellLayout.addView(lcv);
		}
		
		//iterate over reports and add them to the data
		if (titles != null && !titles.isEmpty()) {
			
			MailReportCell lastCell = null;
			
			for (int i = 0; i < titles.size(); i++) {
				lastCell = new MailReportCell(this);
				String title = titles.get(i);
				
				
				//set properties
				lastCell.setTitle(title);
				
				if (isReports)
				{
					// The plain tag marks the cell kind for onClick. The keyed tags carry the
					// title, body and assignment id that onClick passes to ReportActivity and to
					// the read cache.
					lastCell.setTag("to_report");
					lastCell.setTag(R.id.titleItem, title);
					HashMap<String, Object> hBody = mAdapter.getReportBody().get(i);
					
					// The player's uid is parsed from the user object to choose the result icon; a
					// null name leaves the cell without a right image.
					String imageName = getReportImageName(hBody, Integer.parseInt(delegate.getUser_2().getUID()));
					
					lastCell.setRightImage(imageName);
					
					lastCell.setTag(R.id.hashBody, hBody);
					lastCell.setTag(R.id.assignmentID, mAdapter.getReportOrder().get(i));
				}
				else
				{
					lastCell.setTitleColor(Color.WHITE);
					lastCell.setSubject(mAdapter.getSubjects().get(i).toString());
					lastCell.setTag("to_mail");
					// The mail tag becomes the "subject_id" of the r/show_mail request in onClick.
					lastCell.setTag(R.id.mailItem, mAdapter.getMailTags().get(i));
				}
				
				Date d = dates.get(i);
				lastCell.setTime(PMTime.getTimeFromDate(d));
				lastCell.setDate(PMTime.getDateFromDate(d));
				
				lastCell.setRead(r.get(i));
				
				lastCell.setOnClickListener(this);
				
				mCellLayout.addView(lastCell);
			}
			//remove the bot drawable from the last item
			if (lastCell != null)
				lastCell.shouldDrawBot = false;
		} //no data
		else {
			// When the list is empty or null, a single centered message stands in for the cells.
			LinearCellView lv = new LinearCellView(this);
			TextView tv = new TextView(this);
			tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
			int pad = (int) (CompatibilityTester.compatibilityRatio * 4);
			
			tv.setPadding(pad, pad*2, pad, pad*2);
			
			tv.setTextColor(getResources().getColor(R.color.newScrollColor));
			tv.setTypeface(ValorTypeface.getTrebuchet());
			tv.setGravity(Gravity.CENTER);
			tv.setText(Translator.translate(isReports ? "no_reports" : "no_mail"));
			lv.addView(tv);
			lv.shouldDrawBot = false;
			mCellLayout.addView(lv);
		}
		
		setLayout();
	}
	
	/**
	 * Picks the icon for a report as seen by player_uid. It returns null when the body is null,
	 * when the player is neither attacker nor defender, for types "re_gi" and "re_t", or when any
	 * of the four unit maps is missing. "re_i" and "re_is" give blue and "re_s" gives purple. Any
	 * other type is treated as a battle and coloured by how many of the player's own units
	 * survived.
	 */
	public static String getReportImageName(HashMap<String, Object> hBody, int player_uid)
	{
		if (hBody == null)
			return null;
		
		//what kind of report is this?
		Object rType = hBody.get("report_type");
		
		//who is attacking and who is defending?
		HashMap<String, Object> attacker, defender;
		attacker = (HashMap<String, Object>)hBody.get("attacking_char");
		
		//get the uid's
		int attackerUID = -1, defenderUID = -1;
		// A side that is missing keeps uid -1, so only the side that is present can match the
		// player.
		if (attacker != null)
			attackerUID = Integer.parseInt(attacker.get("user_id").toString());
		defender = (HashMap<String, Object>)hBody.get("defending_char");
		if (defender != null)
			defenderUID = Integer.parseInt(defender.get("user_id").toString());
		
		//only reports involving the player get an image
		if (!(player_uid == attackerUID || player_uid == defenderUID)) {return null;}
		
		//what image to use?
		String imgName = null;
		
		if ("re_gi".equals(rType) || "re_t".equals(rType)) //these types have no image
		{
			//do nothing
		}
		else if ("re_i".equals(rType) || "re_is".equals(rType))
		{
			imgName = "mail_reports_blue_circle_img";
		}
		else if ("re_s".equals(rType))
		{
			imgName = "mail_reports_purple_circle_img";
		}
		else
		{
			//compare dead units to alive units
			boolean isAttacker = (player_uid == attackerUID);
			
			//get the actual data
			HashMap<String, Object> attUnits, sAttUnits, defUnits, sDefUnits;
			attUnits = (HashMap<String, Object>)hBody.get("attacking_units");
			sAttUnits = (HashMap<String, Object>)hBody.get("dead_attacking_units");
			defUnits = (HashMap<String, Object>)hBody.get("defending_units");
			sDefUnits = (HashMap<String, Object>)hBody.get("dead_defending_units");
			
			if (attUnits == null || sAttUnits == null || defUnits == null || sDefUnits == null)
				return null;
			
			//if all units are destroyed: red
			//if some units are alive: orange
			//if all units are alive: green
			
			//calculate units for attacker or defender
			int myTotalUnits = 0, myAliveUnits = 0;
			HashMap<String, Object>myUnitsHash;
			HashMap<String, Object>mySUnitsHash;
			
			int trainingSC = 0;
			
			if (isAttacker)
			{
				myUnitsHash = attUnits;
				mySUnitsHash = sAttUnits;
			}
			else
			{
				myUnitsHash = defUnits;
				mySUnitsHash = sDefUnits;
			}

			//surviving "t_sc" units are always taken from the attacking side
			Object trainingObj = attUnits.get("t_sc");
			if (trainingObj != null)
			{
				trainingSC = Integer.parseInt(trainingObj.toString());
				trainingObj = sAttUnits.get("t_sc");
				if (trainingObj != null)
					trainingSC -= Integer.parseInt(trainingObj.toString());
			}
			
			//loop through units
			for (String key : myUnitsHash.keySet())
			{
				//get dead and alive
				int myUnits = 0, myDeadUnits = 0;
				myUnits = Integer.parseInt(myUnitsHash.get(key).toString());
				if (mySUnitsHash.containsKey(key))
					myDeadUnits = Integer.parseInt(mySUnitsHash.get(key).toString());
				
				myTotalUnits += myUnits;
				myAliveUnits += (myUnits - myDeadUnits);

			}

			//compare
			if (isAttacker)
			{
				// Example: an attacker sends 10 t_sc and 20 other units. If every other unit dies
				// and no t_sc dies, alive is 10, which equals trainingSC, so the icon is blue. If
				// only 15 others die, alive is 15, so the icon is orange.
				if (trainingSC > 0 && trainingSC == myAliveUnits)
					imgName = "mail_reports_blue_circle_img";
				else if (myAliveUnits == 0)
					imgName = "mail_reports_red_circle_img";
				else if (myAliveUnits < myTotalUnits)
					imgName = "mail_reports_orange_circle_img";
				else if (myAliveUnits == myTotalUnits)
					imgName = "mail_reports_green_circle_img";
				else if (trainingSC > 0)
					imgName = "mail_reports_blue_circle_img";					
			}
			else
			{
				// Defender rules are the same without the first blue check.
				if (myAliveUnits == 0)
					imgName = "mail_reports_red_circle_img";
				else if (myAliveUnits < myTotalUnits)
					imgName = "mail_reports_orange_circle_img";
				else if (myAliveUnits == myTotalUnits)
					imgName = "mail_reports_green_circle_img";
				else if (trainingSC > 0)
					imgName = "mail_reports_blue_circle_img";					
			}
		}
		
		
		return imgName;
	}
	
	@Override
	public void menuButtonAction(int idx)
	{
		// The tab is stored before the request, so the reply and later layouts use the new
		// selection.
		mMenuSelection = idx;
		SoundManager.playSound(R.raw.button_generic);
		
		//load reports or mail for this character
		String server = "r/get_all_reports";
		if (mMenuSelection == 1)
			server = "r/get_mail";
		
		HashMap<String, Object> body = new HashMap<String, Object>();
		
		// Unlike refreshAction, this sends an empty body at immediate priority.
		Connection con = new Connection(mAdapter, "base_server", server, body);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, con);
	}
	
	@Override
	public void onClick(View v)
	{
		// super.onClick runs first for every view, including null ones.
		super.onClick(v);
		if (v == null) return;
		Object tag = v.getTag();
		
		// Report cells only respond while the reports tab is selected.
		if (mMenuSelection == 0 && "to_report".equals(tag))
		{
			Object assignID = v.getTag(R.id.assignmentID);
			
			if (assignID != null)
			{
				// The assignment id is stored as read in the adapter's report cache. commit writes
				// it at once, before the report screen opens.
				SharedPreferences.Editor ed = mAdapter.reportCache.edit();
				ed.putBoolean(assignID.toString(), true);
				ed.commit();
			}
			
			//load a new activity and pass the extra parameter
			String title = v.getTag(R.id.titleItem).toString();
			HashMap<String, Object> body = (HashMap<String, Object>)v.getTag(R.id.hashBody);
			
			//title, id and body
			Intent i = new Intent(this, ReportActivity.class);
			i.putExtra("title", title);
			i.putExtra("id", assignID.toString());
			i.putExtra("extra", body);
			// Request code 100 ties the result of this screen to the first branch of
			// onActivityResult.
			this.startActivityForResult(i, 100);
			
			//set the cell to read
			if (v.getClass().equals(MailReportCell.class)) {
				MailReportCell thisCell = (MailReportCell) v;
				thisCell.setRead(true);
			}
				
		}
		else if ("compose".equals(tag))
		{
			Intent i = new Intent(this, MailComposeActivity.class);
			i.putExtra("animate", true);
			this.startActivity(i);
		}

		else if ("to_mail".equals(tag))
		{
			MailReportCell thisCell = (MailReportCell)v;
						
			HashMap<String, Object> userData = new HashMap<String, Object>();
			userData.put("new_intent", MailActivity.class);
			userData.put("subject_id", v.getTag(R.id.mailItem));
			userData.put("title", thisCell.getSubject());
			userData.put("intent_with_result", 101);
			
			// This activity, not the adapter, receives the reply. The request data names
			// MailActivity and code 101, which matches the 101 branch of onActivityResult.
			Connection con = new Connection(this, "base_server", "r/show_mail", userData);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, con);
						
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 4 from a report screen hands its "new_report_info" map to the adapter.
		if (requestCode == 100 && resultCode == 4)
		{
			//reload the adapter
			mAdapter.updateData((HashMap<String, Object>)data.getSerializableExtra("new_report_info"), false);
		}
		else if (requestCode == 101 && resultCode == 4)
		{
			//remove the mail that was deleted and refresh
			String mID = data.getStringExtra("subject_id");
			// The deleted mail is dropped locally by its id, and the screen is rebuilt without a
			// server round trip.
			mAdapter.removeMail(mID);
			this.doLayout();
		}
	}
	
	/**
	 * This is the same object as pmAdapter; it is set in onCreate.
	 */
	MailReportAdapter mAdapter;
}
