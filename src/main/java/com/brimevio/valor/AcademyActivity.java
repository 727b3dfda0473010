package com.brimevio.valor;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * The Academy (building "b_a"), where scholars are trained. What it trains comes from the city
 * model's "academy" map, one entry per unit key, each in the shape of a recruit entry:
 * {"t_n": {"name", "r_w", "r_c", "r_i", "p_u", "time", "has_prereqs", "prereqs_string"}}.
 * Every entry becomes an AcademyCellView: name, picture (the key), the number in the city
 * (troops_in_village), costs, population and time, and a count capped by the resources. Training
 * posts api/recruit for building b_a; the academy queue is queue_troops["b_a"], whose rows are
 * cancelled through api/cancel_recruit.
 */
public class AcademyActivity extends PMActivity {

	private static final String ACADEMY_KEY = "b_a";

	private Adapter mAdapter;
	private QueueView mQueueView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While the intro is starting none of the fields below are created, so onPause and
		// onResume return early too.
		if (mStartingIntro) {
			return;
		}

		mAdapter = new Adapter(this);
		pmAdapter = mAdapter;
	}

	/**
	 * Stops the queue countdowns while the screen is not visible. onResume reloads the data.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mStartingIntro) {
			return;
		}
		if (mQueueView != null) {
			mQueueView.cancelTimers();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mStartingIntro) {
			return;
		}
		mAdapter.updateData(delegate.getDatalist(), false);
	}

	@Override
	public void refreshAction(HashMap<String, Object> reqData) {
		if (reqData == null) {
			reqData = new HashMap<String, Object>();
		}
		reqData.put("spin", "1");
		super.refreshAction(reqData);
		Connection connection = new Connection(mAdapter, "base_server", "village/get", reqData);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.BACKGROUND_PRIORITY, connection);
	}

	@Override
	protected void doLayout() {
		super.doLayout();

		mTitleBar = new TitleBar(this, Translator.translate(ACADEMY_KEY), PMTime.timeDelta);
		mContentView.addView(mTitleBar);

		ImageView divider = new ImageView(this);
		divider.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
		mContentView.addView(divider);

		mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());

		// An old view's timers are cancelled before it is replaced, so two views never count
		// down the same queue.
		Queue queue = makeQueue();
		if (!queue.isEmpty()) {
			if (mQueueView != null) {
				mQueueView.cancelTimers();
			}
			mQueueView = new QueueView(this, queue, false);
			mCellLayout.addView(mQueueView.getLayout());
		}

		// A zero-size view that takes focus first, so no count field starts out focused.
		LinearLayout fakeFocus = new LinearLayout(this);
		fakeFocus.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
		fakeFocus.setFocusableInTouchMode(true);
		mCellLayout.addView(fakeFocus);
		fakeFocus.requestFocus();

		HashMap<String, Object> academy = getAcademy();
		ArrayList<String> keys = new ArrayList<String>(academy.keySet());
		Collections.sort(keys);
		for (String key : keys) {
			if (academy.get(key) instanceof HashMap) {
				mCellLayout.addView(makeCell(key, makeItem(key)));
			}
		}

		setLayout();
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> getAcademy() {
		HashMap<String, Object> academy = (HashMap<String, Object>) delegate.getCityModel().getProperty("academy");
		return (academy != null) ? academy : new HashMap<String, Object>();
	}

	@SuppressWarnings("unchecked")
	private HashMap<String, Object> getEntry(String key) {
		return (HashMap<String, Object>) getAcademy().get(key);
	}

	/**
	 * title is the name, subtitle the number of this unit in the city.
	 */
	@SuppressWarnings("unchecked")
	private AcademyItem makeItem(String key) {
		HashMap<String, Object> entry = getEntry(key);
		AcademyItem item = new AcademyItem();
		item.title = (entry.get("name") != null) ? entry.get("name").toString() : Translator.translate(key);
		HashMap<String, Object> inVillage = (HashMap<String, Object>) delegate.getCityModel().getProperty("troops_in_village");
		Object owned = (inVillage != null) ? inVillage.get(key) : null;
		item.subtitle = (owned != null) ? owned.toString() : "0";
		item.r_w = parseInt(entry.get("r_w"));
		item.r_c = parseInt(entry.get("r_c"));
		item.r_i = parseInt(entry.get("r_i"));
		item.pop = parseInt(entry.get("p_u"));
		item.time = (entry.get("time") != null) ? entry.get("time").toString() : null;
		return item;
	}

	private static int parseInt(Object value) {
		return (value == null) ? 0 : Integer.parseInt(value.toString());
	}

	private AcademyCellView makeCell(final String key, AcademyItem item) {
		final AcademyCellView cell = new AcademyCellView(this);
		cell.setName(item.title);
		cell.setValue(item.subtitle);
		cell.setImage(key);
		cell.setResources(new String[] {
				Integer.toString(item.r_w), Integer.toString(item.r_c), Integer.toString(item.r_i) });
		cell.setPopTime((item.time != null) ? new String[] { Integer.toString(item.pop), item.time } : null);

		HashMap<String, Object> entry = getEntry(key);
		// As for recruiting, any has_prereqs value means the prerequisites are met.
		if (entry.get("has_prereqs") != null) {
			// The count can go up to what the resources and free population allow.
			int max = delegate.getCityModel().canBuildObjectWithCost(new int[] { item.r_w, item.r_c, item.r_i, item.pop });
			cell.setScholarshipMaxNumber(max);
			cell.setScholarshipNumber(max > 0 ? 1 : 0);
			cell.button.setText(Translator.translate("Train"));
			cell.button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					train(key, cell);
				}
			});
		} else {
			cell.setNumberScrollerVisible(false);
			Object prereqs = entry.get("prereqs_string");
			cell.button.setText((prereqs != null) ? prereqs.toString() : "");
			cell.button.setEnabled(false);
		}
		return cell;
	}

	/**
	 * Builds the queue label as "<num_units> <translated type>". Only the first row counts down
	 * to its server end time; later rows show their duration.
	 */
	@SuppressWarnings("unchecked")
	private Queue makeQueue() {
		Queue queue = new Queue();
		HashMap<String, Object> queues = (HashMap<String, Object>) delegate.getCityModel().getProperty("queue_troops");
		ArrayList<HashMap<String, Object>> rows = (queues != null) ? (ArrayList<HashMap<String, Object>>) queues.get(ACADEMY_KEY) : null;
		if (rows != null) {
			boolean isFirst = true;
			for (HashMap<String, Object> row : rows) {
				String name = row.get("num_units").toString() + " " + Translator.translate(row.get("primary_type").toString());
				if (isFirst) {
					queue.addEntry(name, PMTime.dateFromServer(row.get("end_time").toString()), true, row.get("id"), false);
					isFirst = false;
				} else {
					queue.addEntry(name, row.get("duration").toString(), true, row.get("id"));
				}
			}
		}
		return queue;
	}

	private void train(String key, AcademyCellView cell) {
		onClick(null);

		int count;
		try {
			count = cell.getScholarshipCount();
		} catch (NumberFormatException e) {
			count = 0;
		}

		// Nothing is sent for 0; dialog 1 says so instead.
		if (count <= 0) {
			Bundle bundle = new Bundle();
			bundle.putString("body", Translator.translate("recruit_too_few_recruited"));
			showDialog(1, bundle);
			return;
		}

		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("troop_building_key", ACADEMY_KEY);
		args.put("recruit_" + delegate.getCityModel().getProperty("mVID") + "_" + key, count);
		SoundManager.playSound(R.raw.recruit);
		Connection connection = new Connection(mAdapter, "base_server", "api/recruit", args);
		ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (view == null) {
			return;
		}

		if ("cancel_button".equals(view.getTag())) {
			// The cancel button carries its assignment id under R.id.assignmentID.
			HashMap<String, Object> args = new HashMap<String, Object>();
			args.put("troop_building_key", ACADEMY_KEY);
			args.put("assignment_id", view.getTag(R.id.assignmentID));
			Connection connection = new Connection(mAdapter, "base_server", "api/cancel_recruit", args);
			ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, connection);
		}
	}
}
