package com.brimevio.valor;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Details of one attack or support. The "extra" map is either the reply to the rally point's
 * maps/village preview (its "body" holds rally_key, coords and troops): then the screen shows the
 * travel time and sends the command through api/rally, closing with RESULT_OK and the
 * Movements tab for the rally point. Or it is a queued movement from a queue row: then it shows
 * the arrival time and, when the row allowed it, cancels through api/cancel_rally. Tapping the
 * origin or target city opens its details.
 */
public class AttackSupportDetailsActivity extends PMActivity {

	/** Troops per row of the troop table. */
	private static final int TROOPS_PER_ROW = 3;

	private AttackSupportDetailsAdapter mAdapter;
	/** The preview request (rally_key, coords, troops) when this screen confirms a command. */
	private HashMap<String, Object> mRallyRequest;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Returning here leaves mAdapter unset.
		if (mStartingIntro) {
			return;
		}

		mAdapter = new AttackSupportDetailsAdapter(this);
		pmAdapter = mAdapter;

		HashMap<String, Object> extra = (HashMap<String, Object>) getIntent().getExtras().getSerializable("extra");
		HashMap<String, Object> body = (HashMap<String, Object>) extra.get("body");
		if (body != null && body.containsKey("coords")) {
			mRallyRequest = body;
		}
		mAdapter.updateData(extra, false);
	}

	@Override
	protected void doLayout() {
		super.doLayout();

		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());

		String title = mAdapter.getTitle();
		if (title == null) {
			title = Translator.translate(mAdapter.isSupport() ? "Support" : "Attack");
		}
		mTitleBar = new TitleBar(this, title, PMTime.timeDelta);
		mContentView.addView(mTitleBar);

		ImageView divider = new ImageView(this);
		divider.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(divider);

		int textColor = getResources().getColor(R.color.newScrollColor);

		// Origin
		mCellLayout.addView(makeHeader(Translator.translate("Origin")));
		TextCell origin = new TextCell(this, false, null, true, TextCell.DARK_ARROW);
		origin.setLeftText(mAdapter.getOriginCityName());
		origin.setRightText(cityLocation(mAdapter.getOriginCityCoords(), mAdapter.getOriginCityContinent()));
		origin.setTextColor(textColor);
		origin.setTag("origin_city");
		origin.setOnClickListener(this);
		mCellLayout.addView(origin);

		// Target
		mCellLayout.addView(makeHeader(Translator.translate("Target")));
		TextCell target = new TextCell(this, false, null, true, TextCell.DARK_ARROW);
		target.setLeftText(mAdapter.getTargetCityName());
		target.setRightText(cityLocation(mAdapter.getTargetCityCoords(), mAdapter.getTargetCityContinent()));
		target.setTextColor(textColor);
		target.setTag("target_city");
		target.setOnClickListener(this);
		mCellLayout.addView(target);

		if (mAdapter.getTargetCityMorale() != null) {
			TextCell morale = new TextCell(this, false, null, false, TextCell.NO_ARROW);
			morale.setLeftText(Translator.translate("Morale:"));
			morale.setRightText(mAdapter.getTargetCityMorale() + "%");
			morale.setTextColor(textColor);
			mCellLayout.addView(morale);
		}

		// A preview shows how long the troops travel, a movement when they arrive.
		TextCell time = new TextCell(this, false, null, false, TextCell.NO_ARROW);
		time.setLeftText(Translator.translate(mRallyRequest != null ? "Duration:" : "Arrival:"));
		time.setRightText(mAdapter.getArrivalTime());
		time.setTextColor(textColor);
		mCellLayout.addView(time);

		// Troops
		mCellLayout.addView(makeHeader(Translator.translate("Troops")));
		mCellLayout.addView(makeTroopTable());

		Button button = null;
		if (mRallyRequest != null) {
			button = makeButton(Translator.translate(mAdapter.isSupport() ? "Send Support" : "Attack"), "send_rally");
		} else if (mAdapter.canCancel()) {
			button = makeButton(Translator.translate("Cancel"), "cancel_rally");
		}
		if (button != null) {
			mCellLayout.addView(button);
		}

		setLayout();
	}

	private String cityLocation(String coords, String continent) {
		if (coords == null) {
			return "";
		}
		return (continent == null) ? String.format("(%s)", coords) : String.format("(%s) R%s", coords, continent);
	}

	private TextCell makeHeader(String text) {
		TextCell header = new TextCell(this, true, null);
		header.setLeftText(text);
		header.setTextColor(Color.WHITE);
		return header;
	}

	/**
	 * One icon and count for every troop type that takes part, TROOPS_PER_ROW to a row.
	 */
	private LinearLayout makeTroopTable() {
		LinearLayout table = new LinearLayout(this);
		table.setOrientation(LinearLayout.VERTICAL);
		table.setPadding(pad, pad, pad, pad);

		int[] troops = mAdapter.getTroopsAttackOrSupport();
		ArrayList<Integer> present = new ArrayList<Integer>();
		if (troops != null) {
			for (int i = 0; i < troops.length && i < RallyPointTroops.TROOP_KEYS.length; i++) {
				if (troops[i] > 0) {
					present.add(i);
				}
			}
		}

		for (int start = 0; start < present.size(); start += TROOPS_PER_ROW) {
			ResourceLayout row = new ResourceLayout(this, TROOPS_PER_ROW);
			int columns = Math.min(TROOPS_PER_ROW, present.size() - start);
			String[] images = new String[columns];
			String[] counts = new String[columns];
			for (int c = 0; c < columns; c++) {
				int index = present.get(start + c);
				images[c] = "small_" + RallyPointTroops.TROOP_KEYS[index];
				counts[c] = TextFormatting.addCommaForThousands(Integer.toString(troops[index]));
			}
			row.setImages(images);
			row.setStrings(counts);
			row.setTextsColor(Color.WHITE);
			row.setTextsSize(ValorFontSize.kBodyText.mSize);
			row.setPadding(0, pad, 0, pad);
			table.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}

		return table;
	}

	private Button makeButton(String text, String tag) {
		Button button = new Button(this);
		button.setText(text);
		button.setShadowLayer(0.1f, 0, 1, Color.argb(77, 255, 255, 255));
		button.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kHeader.size());
		button.setBackgroundDrawable(ImageManager.getButtonDrawable(this, "long_brown_btn"));
		button.setTypeface(ValorTypeface.getTrajan());
		button.setTag(tag);
		button.setOnClickListener(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER_HORIZONTAL;
		params.setMargins(pad, pad * 2, pad, pad * 2);
		button.setLayoutParams(params);
		return button;
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (view == null) {
			return;
		}

		Object tag = view.getTag();
		if ("send_rally".equals(tag)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("rally_key", mRallyRequest.get("rally_key"));
			params.put("coords", mRallyRequest.get("coords"));
			params.put("troops", mRallyRequest.get("troops"));
			if (mRallyRequest.containsKey("ballista_target")) {
				params.put("ballista_target", mRallyRequest.get("ballista_target"));
			}
			if (!"0".equals(mAdapter.getTargetVID())) {
				params.put("target_vid", mAdapter.getTargetVID());
			}
			if (mAdapter.isBarbarian()) {
				params.put("IS_BARB", 1);
			}
			// On "Success" the rally point gets RESULT_OK and switches to its Movements tab.
			params.put("close_on_success", 1);
			params.put("menu_selection", RallyPointActivity.ERallyPointMenus.kMovements.ordinal());
			Connection connection = new Connection(mAdapter, "base_server", "api/rally", params);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
		} else if ("cancel_rally".equals(tag)) {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("assignment_id", mAdapter.getQueueID());
			params.put("close_on_success", 1);
			// Answered to the activity: the adapter would read the reply as a movement and lose
			// the one shown.
			Connection connection = new Connection(this, "base_server", "api/cancel_rally", params);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
		} else if ("origin_city".equals(tag)) {
			openCityDetails(mAdapter.getOriginCityCoords(), mAdapter.getOriginVID());
		} else if ("target_city".equals(tag)) {
			openCityDetails(mAdapter.getTargetCityCoords(), mAdapter.getTargetVID());
		}
	}

	/**
	 * vid "0" means the id is not known; the coords alone name the city then.
	 */
	private void openCityDetails(String coords, String vid) {
		if (coords == null) {
			return;
		}
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("new_intent", CityDetailsActivity.class);
		params.put("coords", coords);
		if (vid != null && !"0".equals(vid)) {
			params.put("target_vid", vid);
		}
		Connection connection = new Connection(this, "base_server", "maps/village", params);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void requestAction(HashMap<String, Object> result) {
		HashMap<String, Object> body = (HashMap<String, Object>) result.get("body");
		// The tutorial's barbarian attack is its rally point step.
		if (body != null && body.containsKey("rally_key") && body.containsKey("close_on_success")
				&& result.get("Success") != null && body.containsKey("IS_BARB")) {
			Tutorial.stepComplete(Tutorial.TUTORIAL_RALLY_POINT);
		}
		// The cancel reply came straight here, so its village data is handed on from here.
		if (body != null && body.containsKey("assignment_id") && result.get("Success") != null) {
			delegate.connectionAction(result);
		}

		super.requestAction(result);
	}
}
