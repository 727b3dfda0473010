/*
 * Shows one report screen and lets the user forward or delete it. onCreate reads the title, id and
 * an "extra" map from the launching intent and loads that map into a ReportAdapter. doLayout then
 * builds a title bar, an icon header and one view per ReportCell, chosen by the cell's numeric
 * type, followed by a hidden forward editor and two button rows. Taps on drillable rows and on
 * buttons reach onClick through the view's tag, which either launches a server request or toggles
 * the forward editor. A confirmed delete dialog reaches dialogReceiver, which sends the delete
 * request, and requestAction later clears the cached report and sets the ReportDeleted result.
 * onCreate must finish loading mAdapter before doLayout runs, since every layout step reads from
 * it.
 */
package com.brimevio.valor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ReportActivity extends PMActivity {
    public final static int ActivityID = 100;
    
    /**
     * Button data that also carries the report identifier, so onClick can hand it to the delete
     * dialog. writeObject writes the base fields before report, and readObject must read them back
     * in that same order.
     */
    private static class ReportButtonData extends ButtonsCellView.ButtonData {
        private static final long serialVersionUID = -2561532438585903229L;
        
        public ReportButtonData() {
        }
        
        /**
         * Only the Forward and Delete buttons set this. Send and Cancel leave it null, and
         * writeObject serializes that null as is.
         */
        public Serializable report;
        
        @Override
        protected void writeObject(java.io.ObjectOutputStream stream) throws IOException {
            super.writeObject(stream);
            stream.writeObject(report);
        }
        
        @Override
        protected void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException {
            super.readObject(stream);
            report = (Serializable) stream.readObject();
        }
    }
    
    /**
     * Filled from intent extras in onCreate. mTitle labels the header cell and builds the forward
     * subject. mReportID is the delete request id and the key removed from the report cache.
     */
    String mTitle;
    String mReportID;
    /**
     * The forward row and the send row are toggled so that at most one of them is visible at a
     * time.
     */
    private ButtonsCellView mForwardButtonRow;
    private ButtonsCellView mSendButtonRow;
    private TextCell mForwardLabel;
    private LinearCellView mForwardToEditBox;
    private EditText mForwardToEditText;
    /**
     * Also stored in pmAdapter for the base class, and used as the receiver of the drill-down
     * connections in onClick.
     */
    ReportAdapter mAdapter;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When mStartingIntro is true, onCreate returns before reading extras, so mAdapter and the
        // two ids stay null.
        if(mStartingIntro == true) {
            return;
        }
        mTitle = getIntent().getExtras().getString("title");
        mReportID = getIntent().getExtras().getString("id");
        
        // Unchecked cast: the "extra" extra must be a HashMap, or this line throws
        // ClassCastException.
        HashMap<String, Object> aTmp = (HashMap<String, Object>) getIntent().getExtras().get("extra");
        mAdapter = new ReportAdapter(this);
        pmAdapter = mAdapter;
        mAdapter.updateData(aTmp, false);
    } // onCreate()
        
    @Override
    protected void doLayout() {
        super.doLayout();
        
        
        // Four pixels scaled by the compatibility ratio and truncated by the cast. For example, a
        // ratio of 1.5 gives 6 and a ratio of 1.25 gives 5.
        int sixValue = (int) (4 * CompatibilityTester.compatibilityRatio);
        // Despite its name, this colour is used as the text colour for most cells below.
        int bckgColor = getResources().getColor(R.color.newScrollColor);
        
        mContentView.setBackgroundDrawable(getDefaultBackgroundDrawable());
 
        mTitleBar = new TitleBar(this, "Report", PMTime.timeDelta);
        mContentView.addView(mTitleBar);        
        
        ImageView topLineDiv = new ImageView(this);
        topLineDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
        mContentView.addView(topLineDiv);
 
        // The header icon is picked from the report data together with the current user's UID.
        // parseInt throws NumberFormatException if that UID is not numeric.
        TextImageCell cell = new TextImageCell(this, MailReportsActivity.getReportImageName(mAdapter.getReportData(),
      Integer.parseInt(delegate.getUser_2().getUID())), false, true);                                    
        cell.setText(mTitle);
        cell.setTextColor(Color.WHITE);
        cell.setTextSize(ValorFontSize.kBodyText.mSize);
        mCellLayout.addView(cell);
        
        topLineDiv = new ImageView(this);
        topLineDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
        mCellLayout.addView(topLineDiv);
                
        TextCell headerCell;
        
        headerCell = new TextCell(this, false);
        headerCell.setLeftText(mAdapter.getReportHeader());
        headerCell.setTextColor(bckgColor);
        headerCell.setFontSize(ValorFontSize.kBodyText.mSize);
        mCellLayout.addView(headerCell);
        
        // Records whether the last view added was a divider, so that the closing divider after the
        // loop is not doubled.
        boolean lastWasDivider = false;
        // Types outside 0 to 4 match no case; they add no view and leave lastWasDivider unchanged.
        for(ReportCell aTmp : mAdapter.getReportCells()) {
            switch(aTmp.type) {
                case 1: // text row
                    // For drillable rows the plain tag holds drillType, which onClick matches by
                    // string. The tag under R.id.assignmentID holds drillKey, which must be a map
                    // with "id" and "coords" when drillType is "village".
                    TextCell textCell = new TextCell(this, aTmp.header, null, aTmp.drill, 1);
                    if(aTmp.drill == true) {
                        textCell.setOnClickListener(this);
                        textCell.setTag(aTmp.drillType);
                        textCell.setTag(R.id.assignmentID, aTmp.drillKey);
                    } else {
                        textCell.setArrowVisibility(View.GONE);
                    }
                    textCell.setLeftText(aTmp.leftText);
                    textCell.setRightText(aTmp.rightText);
                    // A colour of 0 means no colour was given, so the row falls back to bckgColor.
                    if(aTmp.color != 0) {
                        textCell.setTextColor(aTmp.color);
                    } else {
                        textCell.setTextColor(bckgColor);
                    }
                    textCell.setFontSize(ValorFontSize.kBodyText.mSize);
                    mCellLayout.addView(textCell);
                    
                    lastWasDivider = false;
                    break;
                case 0: // divider
                    topLineDiv = new ImageView(this);
                    topLineDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
                    mCellLayout.addView(topLineDiv);   
                    lastWasDivider = true;
                    break;
                case 2: // image/text split
                    LinearLayout aLl = new LinearLayout(this);
                    aLl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    // Both halves share these params with weight 1, so they split the row width
                    // equally.
                    android.widget.LinearLayout.LayoutParams aLp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    
                    cell = new TextImageCell(this, aTmp.leftImage, false, true);
                    cell.setText(aTmp.leftText);
                    cell.setTextColor(bckgColor);
                    cell.setLayoutParams(aLp);
                    cell.setTextSize(ValorFontSize.kBodyText.mSize);
                    aLl.addView(cell);
                    
                    cell = new TextImageCell(this, aTmp.rightImage, false, true);
                    cell.setText(aTmp.rightText);
                    cell.setTextColor(bckgColor);
                    cell.setLayoutParams(aLp);
                    cell.setTextSize(ValorFontSize.kBodyText.mSize);
                    aLl.addView(cell);
                    
                    mCellLayout.addView(aLl);
                    lastWasDivider = false;
                    break;
                case 3: // unit representation
                    ImagesCellView aIcv;
                    TextsCellView aTcv;
                    float textSize = ValorFontSize.kSmallText.mSize;
                    
                    LinearLayout aLl2 = new LinearLayout(this);
                    aLl2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    
                    // When a second string row exists, a left column is added whose "Sent" and
                    // "Losses" labels sit beside the two count rows.
                    if(aTmp.strArrayTwo != null) {
                        LinearLayout aLl3 = new LinearLayout(this);
                        aLl3.setOrientation(LinearLayout.VERTICAL);
                        aLl3.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        
                        // The icon is made invisible so the label column gets the same top offset
                        // as the visible icon row.
                        String[] aImages = {"small_t_sf"};
                        aIcv = new ImagesCellView(this, aImages, 1.0f);
                        aIcv.setImagesVisible(View.INVISIBLE);
                        aLl3.addView(aIcv);
                        
                        TextCell aTxt = new TextCell(this);
                        aTxt.setLeftText("Sent");
                        aTxt.setFontSize(textSize);
                        aTxt.setTextColor(bckgColor);
                        aLl3.addView(aTxt);
                        
                        aTxt = new TextCell(this);
                        aTxt.setLeftText("Losses");
                        aTxt.setFontSize(textSize);
                        aTxt.setTextColor(Color.RED);
                        aLl3.addView(aTxt);
                        
                        aLl2.addView(aLl3);
                    }
                    
                    LinearLayout aLl3 = new LinearLayout(this);
                    aLl3.setOrientation(LinearLayout.VERTICAL);
                    android.widget.LinearLayout.LayoutParams aullLp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                    aLl3.setLayoutParams(aullLp);
                    
                    // Nine unit icons head the column. strArray is shown below them, and
                    // strArrayTwo in red when it is present.
                    String[] aImages = {"small_t_sf", "small_t_sw", "small_t_a", "small_t_sc", "small_t_lc", "small_t_hc", "small_t_r", "small_t_c", "small_t_n"};
                    aIcv = new ImagesCellView(this, aImages, 1.0f);
                    aLl3.addView(aIcv);
                    
                    aTcv = new TextsCellView(this, aTmp.strArray);
                    aTcv.setTextsColor(bckgColor);
                    aTcv.setFontSize(textSize);
                    aLl3.addView(aTcv);
                    
                    if(aTmp.strArrayTwo != null) {                    
                        aTcv = new TextsCellView(this, aTmp.strArrayTwo);
                        aTcv.setTextsColor(Color.RED);
                        aTcv.setFontSize(textSize);
                        aLl3.addView(aTcv);
                    }

                    aLl2.addView(aLl3);
                    
                    mCellLayout.addView(aLl2);
                    
                    lastWasDivider = false;
                    break;
                case 4: // resource representation
                    
                    // Same scaled spacing as sixValue, recomputed locally for padding and margins.
                    int six = (int) (4.0f * CompatibilityTester.compatibilityRatio);
                    LinearCellView cv = new LinearCellView(this);
                    cv.setPadding(six, six, six, six);
                    cv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    
                    TextView rtv = new TextView(this);
                    rtv.setTypeface(ValorTypeface.getTrebuchet());
                    rtv.setText(aTmp.leftText);
                    rtv.setTextColor(bckgColor);
                    rtv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
                    android.widget.LinearLayout.LayoutParams aLlp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    aLlp.topMargin = six;
                    aLlp.bottomMargin = six;
                    rtv.setLayoutParams(aLlp);
                    cv.addView(rtv);
                    
                    // Three slots, matching the three resource image names set below.
                    ResourceLayout aRl = new ResourceLayout(this, 3);
                    aRl.setStrings(aTmp.strArray);
                    
                    String[] mImageNames = {"wood_new_img", "clay_new_img", "ore_new_img"};
                    aRl.setImages(mImageNames);
                    // A fixed size of 12, unlike the other cells, which take their sizes from
                    // ValorFontSize.
                    aRl.setTextsSize(12);
                    
                    aRl.setTextsColor(bckgColor);

                    android.widget.LinearLayout.LayoutParams aRlp = new android.widget.LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    aRlp.topMargin = six;
                    aRlp.bottomMargin = six;
                    aRlp.gravity = Gravity.CENTER;
                    aRl.setLayoutParams(aRlp);
                    cv.addView(aRl);

                    mCellLayout.addView(cv);
                    lastWasDivider = false;
                    break;
            }
        }
        
        // Ensures the report body always ends with one divider. With no cells at all, the header
        // cell is followed directly by this divider.
        if(lastWasDivider == false ) {
            ImageView lastDiv = new ImageView(this);
            lastDiv.setBackgroundDrawable(ImageManager.getImageDrawable(this, "base_div"));
            mCellLayout.addView(lastDiv);    
        }

        // The forward label and the editor start hidden; the "forward" action reveals them.
        mForwardLabel = new TextCell(this);
        mForwardLabel.setLeftText("Forward To:");
        mForwardLabel.setTextColor(bckgColor);
        mForwardLabel.setVisibility(View.GONE);
        mCellLayout.addView(mForwardLabel);
        
        
        mForwardToEditBox = new LinearCellView(this);
        mForwardToEditBox.setPadding(sixValue, sixValue, sixValue, sixValue);
        mForwardToEditText = new EditText(this);
        mForwardToEditText.setSingleLine();
        // Limits the recipient login typed by the user to 15 characters.
        mForwardToEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(15)});
        mForwardToEditText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mForwardToEditBox.addView(mForwardToEditText);
        mForwardToEditBox.setVisibility(View.GONE);
        mCellLayout.addView(mForwardToEditBox);
        
        ArrayList<ButtonsCellView.ButtonData> bd = new ArrayList<ButtonsCellView.ButtonData>();
        ReportButtonData rbd = new ReportButtonData();
        rbd.image = "green_btn";
        rbd.text = "Forward";
        // Both buttons carry the adapter's report id. Delete later passes it to the dialog under
        // "id".
        rbd.report = mAdapter.getReportId();
        rbd.action = "forward";
        bd.add(rbd);
        
        rbd = new ReportButtonData();
        rbd.image = "small_red_btn";
        rbd.text = "Delete";
        rbd.report = mAdapter.getReportId();
        rbd.action = "delete";
        bd.add(rbd);       
        mForwardButtonRow = new ButtonsCellView(this, bd);
        mCellLayout.addView(mForwardButtonRow);
        
        
        // The Send/Cancel row starts hidden and carries no report; "send" reads the editor text
        // and mAdapter directly.
        ArrayList<ButtonsCellView.ButtonData> sbd = new ArrayList<ButtonsCellView.ButtonData>();
        rbd = new ReportButtonData();
        rbd.image = "green_btn";
        rbd.text = "Send";
        rbd.action = "send";
        sbd.add(rbd);
        rbd = new ReportButtonData();
        rbd.image = "beige_btn";
        rbd.text = "Cancel";
        rbd.action = "cancel";
        sbd.add(rbd);
        mSendButtonRow = new ButtonsCellView(this, sbd);
        mSendButtonRow.setVisibility(View.GONE);
        mSendButtonRow.shouldDrawBot = false;
        mCellLayout.addView(mSendButtonRow);
        
        // Called only after every view has been added to mCellLayout.
        setLayout();
    } // doLayout()
       
    @Override
    public void dialogReceiver(Bundle inParams) {
        super.dialogReceiver(inParams);
        // A cancelled dialog triggers no request.
        if(mDialogCancelled == true) {
            return;
        }
        
        String aTitle = inParams.getString("title");
        // The delete dialog is recognised by its translated title, so no other dialog on this
        // screen may share that title. A missing title makes aTitle null and this line throws
        // NullPointerException. The request uses mReportID, not the id placed in the dialog
        // bundle.
        if(aTitle.equals(com.brimevio.valor_utils.Translator.translate("report_delete_prompt_title")) == true) {
            HashMap<String, Object> aHm = new HashMap<String, Object>();
            aHm.put("report_id", mReportID);
            // The "action" entry is what requestAction later checks in the response body to
            // recognise a delete.
            aHm.put("action", "delete");
            aHm.put("close_on_success", 1);
            Connection c2 = new Connection(this, "base_server", "r/delete_report", aHm);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c2);
        }
        
    }

    @Override
    public void onClick(View inView) {
        super.onClick(inView);
        // The base class still receives the call before a null view is ignored here.
        if(inView == null) {
            return;
        }
        
        Object aTmp = inView.getTag();
        
        // The constant sits on the left of each equals call, so a null tag falls through every
        // branch without error.
        if("player".equals(aTmp) == true) {
            HashMap<String, Object> aHm = new HashMap<String, Object>();
            aHm.put("new_intent", PlayerDetailsActivity.class);
            aHm.put("target_uid", inView.getTag(R.id.assignmentID));
            // Each drill-down request carries the activity class to open under new_intent and the
            // target id taken from the row's second tag.
            Connection aConn = new Connection(mAdapter, "base_server", "maps/user", aHm);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, aConn);  
        } else if("guild".equals(aTmp) == true) {
            HashMap<String, Object> aHm = new HashMap<String, Object>();
            aHm.put("new_intent", GuildProfileActivity.class);
            aHm.put("id", inView.getTag(R.id.assignmentID));
            Connection aConn = new Connection(mAdapter, "base_server", "g/profile", aHm);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, aConn);  
        } else if("village".equals(aTmp) == true) {
            // The "village" key tag must be a HashMap; any other type throws ClassCastException
            // here.
            HashMap<String, Object> hm = (HashMap<String, Object>)inView.getTag(R.id.assignmentID);
            
            HashMap<String, Object> aHm = new HashMap<String, Object>();
            aHm.put("new_intent", CityDetailsActivity.class);
            aHm.put("target_vid", hm.get("id"));
            aHm.put("coords", hm.get("coords"));
                   
            Connection aConn2 = new Connection(mAdapter, "base_server", "maps/village", aHm);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, aConn2);  
        } else if("invitation".equals(aTmp) == true) {
            HashMap<String, Object> aHm = new HashMap<String, Object>();
            aHm.put("new_intent", GuildActivity.class);

            Connection aConn = new Connection(mAdapter, "base_server", "g/show_logic", aHm);
            ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, aConn);  

        } else if(ReportButtonData.class.isInstance(aTmp) == true) {
            ReportButtonData rbd = (ReportButtonData)aTmp;
            if("delete".equals(rbd.action) == true) {
               Bundle b = new Bundle();
               b.putString("body", com.brimevio.valor_utils.Translator.translate("report_delete_prompt_body"));
               b.putString("title", com.brimevio.valor_utils.Translator.translate("report_delete_prompt_title"));
               b.putString("button", com.brimevio.valor_utils.Translator.translate("Yes"));
               b.putSerializable("id", rbd.report);
               b.putString("image", "happy");
               // Dialog id 2 with this bundle. Confirming the dialog leads to dialogReceiver,
               // which matches on the same translated title.
               showDialog(2, b);
            } else if("forward".equals(rbd.action) == true) {
                // Swaps the Forward/Delete row for the editor and the Send/Cancel row.
                mForwardLabel.setVisibility(View.VISIBLE);
                mForwardToEditBox.setVisibility(View.VISIBLE);
                mForwardButtonRow.setVisibility(View.GONE);
                mSendButtonRow.setVisibility(View.VISIBLE);
                
                // Posted so the scroll runs after the next layout pass, when the newly visible
                // views count toward mCellLayout's bottom.
                mSendButtonRow.post(new Runnable() {

                    @Override
                    public void run() {
                        mScrollView.scrollTo(0, mCellLayout.getBottom());
                    }
                    
                });
                
            } else if("cancel".equals(rbd.action) == true) {
                // Restores the initial state. The text already typed in the editor is kept for the
                // next forward.
                mForwardLabel.setVisibility(View.GONE);
                mForwardToEditBox.setVisibility(View.GONE);
                mSendButtonRow.setVisibility(View.GONE);
                mForwardButtonRow.setVisibility(View.VISIBLE);
            } else if("send".equals(rbd.action) == true) {
                HashMap<String, Object> aHm = new HashMap<String, Object>();
                // The login is sent exactly as typed; an empty string is not checked here.
                aHm.put("recipient_login", mForwardToEditText.getText().toString());
                // A report titled "Battle" is forwarded with the subject "FW: Battle".
                aHm.put("report_subject", String.format("FW: %s", mTitle));
                // The whole report data map is sent as JSON, not just the report id.
                aHm.put("report_body", Connection.mapHashMapToJson(mAdapter.getReportData()));
                aHm.put("action", "send");        
                aHm.put("close_on_success", 1);
                Connection c2 = new Connection(this, "base_server", "r/forward_report", aHm);
                ConnectionManager.getConnectionManager().addConnectionAndLaunch(ConnectionManager.IMMEDIATE_PRIORITY, c2);
            }
        }
    } // onClick()

    @Override
    public void requestAction(HashMap<String, Object> inResponse) {
        // Unchecked cast of "body". Responses without a body or without an "action" entry skip
        // straight to the base handler.
        HashMap<String, ?> aBody = (HashMap<String, ?>) inResponse.get("body");
        if(aBody != null && aBody.containsKey("action") == true) {
            if("delete".equals(aBody.get("action")) == true) {
                // The cache entry is cleared only when the response contains a "Success" key.
                // commit writes the change synchronously before the result is set.
                if(inResponse.containsKey("Success") == true) {
                    SharedPreferences.Editor edit = mAdapter.reportCache.edit();
                    edit.remove(mReportID);
                    edit.commit();
                    Intent aIntent = new Intent();
                    aIntent.putExtra("new_report_info", inResponse);
                    // Returns the ReportDeleted code with the full response attached under
                    // "new_report_info".
                    setResult(ReportDeleted, aIntent);
                }
            }
        }
        // Runs for every response, after any delete handling above.
        super.requestAction(inResponse);
    }
    
    /**
     * Result code set after a successful delete.
     */
    public final static int ReportDeleted = 4;
    

} // ReportActivity
