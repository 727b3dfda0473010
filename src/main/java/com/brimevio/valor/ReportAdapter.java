/*
 * Turns a report map received from the server into an ordered list of ReportCell rows for display.
 * updateData reads "report_type" and, for the attack, support, incoming, guild invitation, trade
 * and instant spy types, sets a header and rebuilds the cell list from the map's nested player,
 * city, unit and resource maps. The private helpers build the repeated player, city and troop
 * rows. The getters return whatever the most recent updateData left behind. A report type that is
 * present but not matched clears the cells and keeps the previous header.
 */
package com.brimevio.valor;

import android.content.SharedPreferences;
import android.graphics.Color;

import com.brimevio.valor_utils.Translator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * After construction, the getters return nothing useful until updateData has run; each later
 * updateData call overwrites the state of the one before.
 */
public class ReportAdapter extends Adapter {

    /**
     * Opened once in the constructor with mode 0 (Context.MODE_PRIVATE). Its file name ends with
     * the delegate's saved WID, so each WID gets its own preference file.
     */
    public SharedPreferences reportCache;
    /**
     * Set from "report_type" on every update, including to null, while the other report fields
     * change only when it is non-null.
     */
    private String mReportId;
    /**
     * Taken straight from "report_subject"; no branch reads it, it is only returned by
     * getReportSubject.
     */
    private String mReportSubject;
    /**
     * Assigned only inside a matched report-type branch, so it stays null before the first
     * recognised report.
     */
    private String mReportHeader;
    /**
     * Replaced by a new list on each update with a non-null type; the order of add calls is the
     * order in which rows are shown.
     */
    private ArrayList<ReportCell> mReportCells;
    /**
     * Keeps a reference to the caller's map rather than a copy, so later changes to that map show
     * through getReportData.
     */
    private HashMap<String, Object> mReportData;

    // The unit types and the order in which they appear in a report
    private static final String[] UNITS = {
        "t_sf",
        "t_sw",
        "t_a",
        "t_sc",
        "t_lc",
        "t_hc",
        "t_r",
        "t_c",
        "t_n",
    };

    public ReportAdapter(PMActivity callingActivity) {
        super(callingActivity);

        // The preference name is built when the adapter is created, so a later change of the saved
        // WID does not switch this file.
        reportCache = callingActivity.getSharedPreferences("report_cache_" + callingActivity.delegate.getSavedWID(), 0);
    }

    /**
     * Picks a layout from "report_type" and appends rows in display order. Nested maps are cast
     * unchecked and read with toString, so every key a branch reads without a null check must be
     * present in the map.
     */
    @Override
    public void updateData(HashMap<String, Object> reportData, boolean fastUpdate) {
        // Read before the null check, so a map without "report_type" leaves the id null but keeps
        // the previous cells, header, subject and data.
        mReportId = (String)reportData.get("report_type");
        // Kept as an Object and only compared with "re_sa".equals(...), "re_ts".equals(...) and
        // "re_tc".equals(...), so a missing or non-string subtype simply matches none of them.
        Object mReportSubtype = reportData.get("report_subtype");

        if (mReportId != null)  {
            mReportData = reportData;
            mReportSubject = (String)reportData.get("report_subject");
            // A fresh list each time, so rows never pile up across updates; an unmatched type ends
            // with this list empty.
            mReportCells = new ArrayList<ReportCell>();

            // Both type ids get the same layout; only the data in the map differs.
            if ("re_a".equals(mReportId) || "re_d".equals(mReportId)) {
                // attack report
                mReportHeader = "Attack Report";

                HashMap<String, Object> originPlayer = (HashMap<String, Object>)reportData.get("attacking_char");
                HashMap<String, Object> defendingPlayer = (HashMap<String, Object>)reportData.get("defending_char");

                // "is_attacker_win" is parsed from its string form, so it may arrive as a number
                // or a numeric string. For example, "1" picks the attacking player and "0" or any
                // negative value picks the defender.
                HashMap<String, Object> winningPlayer;

                // who won?
                if (Integer.parseInt(reportData.get("is_attacker_win").toString()) > 0) {
                    winningPlayer = originPlayer;
                } else {
                    winningPlayer = defendingPlayer;
                }

                // The winner row comes first and links to the player in the same way as the
                // attacker and defender rows below.
                mReportCells.add(generateDrillPlayerReportCell(winningPlayer, "Winner:"));
                ReportCell uiData = new ReportCell(ReportCell.TYPE_NORMAL);
                uiData.leftText = "Time of Attack:";
                // The server time string is parsed by PMTime.dateFromServer and shown as
                // month/day/year with a 24-hour time.
                uiData.rightText = PMTime.getTimeFromDate(PMTime.dateFromServer(reportData.get("report_time").toString()), "MM/dd/yy HH:mm:ss");
                mReportCells.add(uiData);

                // The two-column luck/morale layout is used here with an image name on each side.
                uiData = new ReportCell(ReportCell.TYPE_LUCK_MORALE);
                uiData.leftText = "Luck: ";
                // Only non-negative luck gets an explicit "+". Worked values: 3 becomes "Luck:
                // +3%", 0 becomes "Luck: +0%", and -5 becomes "Luck: -5%" because the minus sign
                // is already in the value.
                if (Integer.parseInt(reportData.get("luck").toString()) >= 0) {
                    uiData.leftText += "+";
                }
                uiData.leftText += reportData.get("luck").toString() + "%";
                uiData.rightText = "Morale: " + reportData.get("morale").toString() + "%";
                uiData.leftImage = "luck_img";
                uiData.rightImage = "morale_img";
                mReportCells.add(uiData);

                mReportCells.add(new ReportCell(ReportCell.TYPE_DIVIDER));

                mReportCells.add(generateDrillPlayerReportCell(originPlayer, "Attacker:"));
                mReportCells.add(generateDrillVillageReportCell((HashMap<String, Object>)reportData.get("attacking_village"), "Origin:"));

                // Both arrays follow the UNITS order, so index i in strArray (sent) and
                // strArrayTwo (lost) refer to the same unit type.
                uiData = new ReportCell(ReportCell.TYPE_TROOPS);
                uiData.strArray = getTroopUnitsArray((HashMap<String, Object>)reportData.get("attacking_units"));
                uiData.strArrayTwo = getTroopUnitsArray((HashMap<String, Object>)reportData.get("dead_attacking_units"));
                mReportCells.add(uiData);

                mReportCells.add(new ReportCell(ReportCell.TYPE_DIVIDER));

                mReportCells.add(generateDrillPlayerReportCell(defendingPlayer, "Defender:"));
                mReportCells.add(generateDrillVillageReportCell((HashMap<String, Object>)reportData.get("defending_village"), "Target:"));

                // Any non-null value counts here. When present, the defender's troop row is
                // replaced by a single translated text row, and no defending unit arrays are read.
                if (reportData.get("all_attacking_dead") != null) {
                    uiData = new ReportCell(ReportCell.TYPE_NORMAL);
                    uiData.leftText = Translator.translate("all_attacking_dead");
                } else {
                    uiData = new ReportCell(ReportCell.TYPE_TROOPS);
                    uiData.strArray = getTroopUnitsArray((HashMap<String, Object>)reportData.get("defending_units"));
                    uiData.strArrayTwo = getTroopUnitsArray((HashMap<String, Object>)reportData.get("dead_defending_units"));
                }
                mReportCells.add(uiData);

                mReportCells.add(new ReportCell(ReportCell.TYPE_DIVIDER));

                //espionage
                HashMap<String, Object> resourcesSpied = (HashMap<String, Object>)reportData.get("spied_resources");
                HashMap<String, Object> buildingsSpied = (HashMap<String, Object>)reportData.get("spied_buildings");
                HashMap<String, Object> unitsOut = (HashMap<String, Object>)reportData.get("spied_units_out");

                // The "Espionage:" header row and its closing divider are added only when at least
                // one of the three spied maps is present.
                if (resourcesSpied != null || buildingsSpied != null || unitsOut != null) {
                    ReportCell header = new ReportCell(ReportCell.TYPE_NORMAL);
                    header.leftText = "Espionage:";
                    header.header = true;
                    mReportCells.add(header);

                    if (resourcesSpied != null) {
                        uiData = new ReportCell(ReportCell.TYPE_RESOURCES);
                        uiData.leftText = "Resources Spied:";
                        // Resource values are always listed wood, clay, iron ("r_w", "r_c",
                        // "r_i"). All three keys must be present, because each value is read with
                        // toString.
                        uiData.strArray = new String[] {
                                TextFormatting.addCommaForThousands(resourcesSpied.get("r_w").toString()),
                                TextFormatting.addCommaForThousands(resourcesSpied.get("r_c").toString()),
                                TextFormatting.addCommaForThousands(resourcesSpied.get("r_i").toString())};
                        mReportCells.add(uiData);
                    }

                    // see datalist buildings key
                    if (buildingsSpied != null) {
                        uiData = new ReportCell(ReportCell.TYPE_NORMAL);
                        uiData.leftText = "Buildings Spied:";
                        mReportCells.add(uiData);

                        ArrayList<String> buildingNames = new ArrayList<String>();
                        // The datalist decides which buildings are listed and in what order; the
                        // spied map only supplies the value printed in parentheses after each
                        // translated name.
                        ArrayList<HashMap<String, Object>> buildingsDatalist = (ArrayList<HashMap<String, Object>>)mCallingActivity.delegate.getDatalist().get("buildings");

                        if (null != buildingsDatalist) {
                            // convert the list of hashmaps to just an array of keys
                            for (HashMap<String, Object> buildingInfo : buildingsDatalist) {
                                Object key = buildingInfo.get("key");
                                if (null != key) {
                                    buildingNames.add(key.toString());
                                }
                            }
                        }

                        // two buildings per row
                        for (int b = 0; b < buildingNames.size(); ) {
                            uiData = new ReportCell(ReportCell.TYPE_LUCK_MORALE);
                            String name = buildingNames.get(b++);
                            uiData.leftText = Translator.translate(name) + String.format(" (%s)", buildingsSpied.get(name));
                            if (b < buildingNames.size()) {
                                name = buildingNames.get(b++);
                                uiData.rightText = Translator.translate(name) + String.format(" (%s)", buildingsSpied.get(name));
                            }
                            mReportCells.add(uiData);
                        }
                    }

                    if (unitsOut != null) {
                        uiData = new ReportCell(ReportCell.TYPE_NORMAL);
                        uiData.leftText = "Units Outside of City:";
                        mReportCells.add(uiData);
                        uiData = new ReportCell(ReportCell.TYPE_TROOPS);
                        uiData.strArray = getTroopUnitsArray(unitsOut);
                        mReportCells.add(uiData);
                    }

                    // Closes the espionage section; it is added only together with the header
                    // above.
                    mReportCells.add(new ReportCell(ReportCell.TYPE_DIVIDER));
                }

                // haul
                HashMap<String, Object> haul = (HashMap<String, Object>)reportData.get("haul");

                // Without a "haul" map, both the haul row and the capacity row are left out.
                if (null != haul) {
                    uiData = new ReportCell(ReportCell.TYPE_RESOURCES);
                    uiData.leftText = "Haul:";
                    uiData.strArray = new String[] {
                            TextFormatting.addCommaForThousands(haul.get("r_w").toString()),
                            TextFormatting.addCommaForThousands(haul.get("r_c").toString()),
                            TextFormatting.addCommaForThousands(haul.get("r_i").toString())};
                    mReportCells.add(uiData);

                    // haul capacity
                    int haulSpace = Integer.parseInt(haul.get("r_w").toString()) + Integer.parseInt(haul.get("r_c").toString()) +
                          Integer.parseInt(haul.get("r_i").toString());
                    // The capacity row compares the sum of the three carried resources with
                    // "haul_capacity". For example, 1200 + 800 + 500 gives 2500, shown as the left
                    // side of "2500 / capacity" after formatting.
                    uiData = new ReportCell(ReportCell.TYPE_NORMAL);
                    uiData.leftText = "Haul Capacity:";
                    uiData.rightText = TextFormatting.addCommaForThousands(Integer.toString(haulSpace)) + " / " + TextFormatting.addCommaForThousands(reportData.get("haul_capacity").toString());
                    mReportCells.add(uiData);
                }

                // ram damage
                Object originalWallLevel = reportData.get("original_wall_level");
                Object resultingWallLevel = reportData.get("resulting_wall_level");
                // Both wall levels must be present; when only one is present, the row is left out.
                if (null != originalWallLevel && null != resultingWallLevel) {
                    uiData = new ReportCell(ReportCell.TYPE_NORMAL);
                    uiData.leftText = "Ram Damage:";
                    uiData.rightText = String.format("Wall reduced from %s to %s", originalWallLevel.toString(), resultingWallLevel.toString());
                    mReportCells.add(uiData);
                }

                // cat target
                Object originalCatTargetLevel = reportData.get("original_cat_target_level");
                Object resultingCatTargetLevel = reportData.get("resulting_cat_target_level");
                Object catTargetName = reportData.get("cat_target");
                // All three values are needed. The target building key is translated before it is
                // put into the sentence.
                if (null != catTargetName && null != originalCatTargetLevel && null != resultingCatTargetLevel) {
                    uiData = new ReportCell(ReportCell.TYPE_NORMAL);
                    uiData.leftText = "Ballista Damage:";
                    uiData.rightText = String.format("%s reduced from %s to %s", Translator.translate(catTargetName.toString()), originalCatTargetLevel.toString(), resultingCatTargetLevel.toString());
                    mReportCells.add(uiData);
                }

                // loyalty
                Object startLoyalty = reportData.get("start_loyalty");
                Object endLoyalty = reportData.get("end_loyalty");
                Object scholarDecay = reportData.get("scholar_effect_additional");

                // Loyalty values are parsed as floats and shown truncated by the int casts below,
                // so 72.9 is displayed as 72.
                if (null != startLoyalty & null != endLoyalty) {
                    float startLoy = Float.parseFloat(startLoyalty.toString());
                    float endLoy = Float.parseFloat(endLoyalty.toString());
                    // end loyalty as reported, before the prestige effect is added
                    int reportedEndLoy = (int) endLoy;
                    float scholDec = 0;
                    if (null != scholarDecay) {
                        scholDec = Float.parseFloat(scholarDecay.toString());
                        if (scholDec > 0) {
                            // Only a positive effect is added. Worked case: start 100, end 72,
                            // effect 5 gives "Loyalty dropped from 100 to 77" here, then "Prestige
                            // Effect: 77 to 72" below.
                            endLoy += scholDec;
                        }
                    }
                    uiData = new ReportCell(ReportCell.TYPE_NORMAL);
                    uiData.leftText = String.format("Loyalty dropped from %d to %d", (int) startLoy, (int) endLoy);
                    mReportCells.add(uiData);

                    // prestige effect to loyalty
                    if (scholDec > 0) {
                        uiData = new ReportCell(ReportCell.TYPE_NORMAL);
                        uiData.leftText = String.format("Prestige Effect: %d to %d", (int) scholDec + reportedEndLoy, reportedEndLoy);
                        // An opaque green; cells left at the default color value of 0 carry no
                        // colour of their own.
                        uiData.color = Color.argb(255, 40, 135, 43);
                        mReportCells.add(uiData);
                    }
                }
            } else if (("re_s".equals(mReportId))) {
                // support report
                mReportHeader = "Support Report";

                // In the support layout the supporter and its city come first with the units sent,
                // then the supported player and city.
                ReportCell uiData;

                uiData = new ReportCell(ReportCell.TYPE_NORMAL);
                uiData.leftText = "Report time:";
                uiData.rightText = PMTime.getTimeFromDate(PMTime.dateFromServer(reportData.get("report_time").toString()), "MM/dd/yy HH:mm:ss");
                mReportCells.add(uiData);

                mReportCells.add(generateDrillPlayerReportCell((HashMap<String, Object>)reportData.get("origin_char"), "Supporter:"));
                mReportCells.add(generateDrillVillageReportCell((HashMap<String, Object>)reportData.get("origin_village"), "City:"));

                uiData = new ReportCell(ReportCell.TYPE_TROOPS);
                uiData.strArray = getTroopUnitsArray((HashMap<String, Object>)reportData.get("units"));
                // Only the "re_sa" subtype shows the units lost and, further down, the attacker
                // section; other support reports show the units sent alone.
                if ("re_sa".equals(mReportSubtype)) {
                    uiData.strArrayTwo = getTroopUnitsArray((HashMap<String, Object>)reportData.get("dead_units"));
                }
                mReportCells.add(uiData);

                mReportCells.add(new ReportCell(ReportCell.TYPE_DIVIDER));

                mReportCells.add(generateDrillPlayerReportCell((HashMap<String, Object>)reportData.get("target_char"), "Supporting:"));
                mReportCells.add(generateDrillVillageReportCell((HashMap<String, Object>)reportData.get("target_village"), "City:"));

                uiData = new ReportCell(ReportCell.TYPE_DIVIDER);
                mReportCells.add(uiData);

                if ("re_sa".equals(mReportSubtype)) {
                    mReportCells.add(generateDrillPlayerReportCell((HashMap<String, Object>)reportData.get("attacking_char"), "Attacker:"));
                    mReportCells.add(generateDrillVillageReportCell((HashMap<String, Object>)reportData.get("attacking_village"), "Origin:"));

                    uiData = new ReportCell(ReportCell.TYPE_DIVIDER);
                    mReportCells.add(uiData);
                }

            } else if (("re_i".equals(mReportId))) {
                // incoming report
                mReportHeader = "Incoming Report";

                // Unlike the attack layout, the incoming layout takes its time from "end_time" and
                // shows only the incoming units, with no loss column.
                ReportCell uiData;

                uiData = new ReportCell(ReportCell.TYPE_NORMAL);
                uiData.leftText = "Time of Attack:";
                uiData.rightText = PMTime.getTimeFromDate(PMTime.dateFromServer(reportData.get("end_time").toString()), "MM/dd/yy HH:mm:ss");
                mReportCells.add(uiData);

                HashMap<String, Object> originPlayer = (HashMap<String, Object>)reportData.get("origin_char");
                mReportCells.add(generateDrillPlayerReportCell(originPlayer, "Attacker:"));

                HashMap<String, Object> originVillage = (HashMap<String, Object>)reportData.get("origin_village");
                mReportCells.add(generateDrillVillageReportCell(originVillage, "Origin:"));

                uiData = new ReportCell(ReportCell.TYPE_NORMAL);
                uiData.leftText = "Incoming Troops:";
                mReportCells.add(uiData);
                uiData = new ReportCell(ReportCell.TYPE_TROOPS);
                uiData.strArray = getTroopUnitsArray((HashMap<String, Object>)reportData.get("incoming_units"));
                mReportCells.add(uiData);

                mReportCells.add(new ReportCell(ReportCell.TYPE_DIVIDER));

                HashMap<String, Object> targetPlayer = (HashMap<String, Object>)reportData.get("target_char");
                mReportCells.add(generateDrillPlayerReportCell(targetPlayer, "Defender:"));

                HashMap<String, Object> targetVillage = (HashMap<String, Object>)reportData.get("target_village");
                mReportCells.add(generateDrillVillageReportCell(targetVillage, "Target:"));

                uiData = new ReportCell(ReportCell.TYPE_DIVIDER);
                mReportCells.add(uiData);

            } else if (("re_gi".equals(mReportId))) {
                // The guild row needs "guild_info" inside the sender map, and that map must have a
                // "name" entry.
                mReportHeader = "Guild Invitation";

                ReportCell uiData;
                HashMap<String, Object> senderPlayer = (HashMap<String, Object>)reportData.get("sender_char");
                mReportCells.add(generateDrillPlayerReportCell(senderPlayer, "Guild Inviter:"));

                HashMap<String, Object> guild = (HashMap<String, Object>)senderPlayer.get("guild_info");
                uiData = new ReportCell(ReportCell.TYPE_NORMAL);
                uiData.leftText = "Guild";
                uiData.rightText = guild.get("name").toString();
                uiData.drill = true;
                uiData.drillType = "guild";
                // The drill key is the sender's "gid", taken from the sender map rather than from
                // the guild map.
                uiData.drillKey = senderPlayer.get("gid");
                mReportCells.add(uiData);

                uiData = new ReportCell(ReportCell.TYPE_NORMAL);
                uiData.leftText = "Display Invitation";
                uiData.drill = true;
                // This row sets a drill type but no drillKey, so drillKey keeps its default of
                // null.
                uiData.drillType = "invitation";
                mReportCells.add(uiData);

                uiData = new ReportCell(ReportCell.TYPE_DIVIDER);
                mReportCells.add(uiData);

            } else if (("re_t".equals(mReportId))) {
                // "re_ts" and "re_tc" read origin/target keys, while other subtypes read
                // accepted/offered keys. For example, "re_tc" gives sender true and supply false:
                // the header is "Trade Report", the keys are "origin_char"/"target_char", and the
                // labels are "Accepting Player"/"Offering Player".
                boolean supply = "re_ts".equals(mReportSubtype);
                boolean tradeC = "re_tc".equals(mReportSubtype);
                boolean sender = supply || tradeC;

                ReportCell uiData;

                mReportHeader = supply ? "Supply Report" : "Trade Report";

                mReportCells.add(generateDrillPlayerReportCell((HashMap<String, Object>)reportData.get(sender ? "origin_char" : "accepted_char"), supply ? "Supplier:" : "Accepting Player"));
                mReportCells.add(generateDrillVillageReportCell((HashMap<String, Object>)reportData.get(sender ? "origin_village" : "accepted_village"), "City:"));

                HashMap<String, Object> resources = (HashMap<String, Object>)reportData.get("out_resources");
                if (null != resources) {
                    uiData = new ReportCell(ReportCell.TYPE_RESOURCES);
                    uiData.leftText = "Resources Sent:";
                    // getResourceString turns a missing resource into "0", so a partial resource
                    // map is still shown, unlike the spied and haul rows.
                    uiData.strArray = new String [] {
                            TextFormatting.addCommaForThousands(getResourceString(resources.get("r_w"))),
                            TextFormatting.addCommaForThousands(getResourceString(resources.get("r_c"))),
                            TextFormatting.addCommaForThousands(getResourceString(resources.get("r_i")))};
                    mReportCells.add(uiData);
                }

                uiData = new ReportCell(ReportCell.TYPE_DIVIDER);
                mReportCells.add(uiData);

                mReportCells.add(generateDrillPlayerReportCell((HashMap<String, Object>)reportData.get(sender ? "target_char" : "offered_char"), supply ? "Supplied:" : "Offering Player"));
                mReportCells.add(generateDrillVillageReportCell((HashMap<String, Object>)reportData.get(sender ? "target_village" : "offered_village"), "City:"));

                // The second resource row reads "in_resources"; either row is left out when its
                // map is absent, and the divider that follows is always added.
                resources = (HashMap<String, Object>)reportData.get("in_resources");
                if (null != resources) {
                    uiData = new ReportCell(ReportCell.TYPE_RESOURCES);
                    uiData.leftText = "Resources Sent:";
                    uiData.strArray = new String [] {
                            TextFormatting.addCommaForThousands(getResourceString(resources.get("r_w"))),
                            TextFormatting.addCommaForThousands(getResourceString(resources.get("r_c"))),
                            TextFormatting.addCommaForThousands(getResourceString(resources.get("r_i")))};
                    mReportCells.add(uiData);
                }

                uiData = new ReportCell(ReportCell.TYPE_DIVIDER);
                mReportCells.add(uiData);

            } else if (("re_is".equals(mReportId))) {
                // The instant spy layout lists the units inside the city first, then reuses the
                // espionage rows of the attack layout without the "Espionage:" header row.
                mReportHeader = "Instant Spy Report";

                ArrayList<HashMap<String, Object>> buildingsDatalist;
                String name;
                HashMap<String, Object> spyPlayer = (HashMap<String, Object>)reportData.get("attacking_char");
                mReportCells.add(generateDrillPlayerReportCell(spyPlayer, "Spy:"));

                HashMap<String, Object> targetPlayer = (HashMap<String, Object>)reportData.get("defending_char");
                mReportCells.add(generateDrillPlayerReportCell(targetPlayer, "Target:"));


                HashMap<String, Object> targetVillage = (HashMap<String, Object>)reportData.get("defending_village");
                mReportCells.add(generateDrillVillageReportCell(targetVillage, "City:"));

                ReportCell uiData = new ReportCell(ReportCell.TYPE_NORMAL);
                uiData.leftText = "Units Inside of City:";
                mReportCells.add(uiData);

                uiData = new ReportCell(ReportCell.TYPE_TROOPS);
                uiData.strArray = getTroopUnitsArray((HashMap<String, Object>)reportData.get("defending_units"));
                mReportCells.add(uiData);

                mReportCells.add(new ReportCell(ReportCell.TYPE_DIVIDER));

                //espionage
                HashMap<String, Object> resourcesSpied = (HashMap<String, Object>)reportData.get("spied_resources");
                HashMap<String, Object> buildingsSpied = (HashMap<String, Object>)reportData.get("spied_buildings");
                HashMap<String, Object> unitsOut = (HashMap<String, Object>)reportData.get("spied_units_out");

                // The divider after the espionage rows is added only when at least one spied map
                // is present.
                if (resourcesSpied != null || buildingsSpied != null || unitsOut != null) {

                    if (resourcesSpied != null) {
                        uiData = new ReportCell(ReportCell.TYPE_RESOURCES);
                        uiData.leftText = "Resources Spied:";
                        uiData.strArray = new String[] {
                                TextFormatting.addCommaForThousands(resourcesSpied.get("r_w").toString()),
                                TextFormatting.addCommaForThousands(resourcesSpied.get("r_c").toString()),
                                TextFormatting.addCommaForThousands(resourcesSpied.get("r_i").toString())};
                        mReportCells.add(uiData);
                    }

                    // see datalist buildings key
                    if (buildingsSpied != null) {
                        uiData = new ReportCell(ReportCell.TYPE_NORMAL);
                        uiData.leftText = "Buildings Spied:";
                        mReportCells.add(uiData);

                        ArrayList<String> buildingNames = new ArrayList<String>();
                        buildingsDatalist = (ArrayList<HashMap<String, Object>>)mCallingActivity.delegate.getDatalist().get("buildings");

                        if (null != buildingsDatalist) {
                            // convert the list of hashmaps to just an array of keys
                            for (HashMap<String, Object> buildingInfo : buildingsDatalist) {
                                Object key = buildingInfo.get("key");
                                if (null != key) {
                                    buildingNames.add(key.toString());
                                }
                            }
                        }

                        // two buildings per row
                        for (int b = 0; b < buildingNames.size(); ) {
                            uiData = new ReportCell(ReportCell.TYPE_LUCK_MORALE);
                            name = buildingNames.get(b++);
                            uiData.leftText = Translator.translate(name) + String.format(" (%s)", buildingsSpied.get(name));
                            if (b < buildingNames.size()) {
                                name = buildingNames.get(b++);
                                uiData.rightText = Translator.translate(name) + String.format(" (%s)", buildingsSpied.get(name));
                            }
                            mReportCells.add(uiData);
                        }
                    }

                    if (unitsOut != null) {
                        uiData = new ReportCell(ReportCell.TYPE_NORMAL);
                        uiData.leftText = "Units Outside of City:";
                        mReportCells.add(uiData);
                        uiData = new ReportCell(ReportCell.TYPE_TROOPS);
                        uiData.strArray = getTroopUnitsArray(unitsOut);
                        mReportCells.add(uiData);
                    }

                    mReportCells.add(new ReportCell(ReportCell.TYPE_DIVIDER));
                }

            }
        }

        // Runs for every call, including when "report_type" is missing, so the superclass always
        // receives the map.
        super.updateData(reportData, fastUpdate);
    }

    /**
     * Maps a missing resource to "0"; any other value is passed on through toString.
     */
    private String getResourceString(Object resource) {
        return null == resource ? "0" : resource.toString();
    }

    /**
     * Returns one count per entry of UNITS, in that order, with "0" for each unit missing from the
     * map. A null map gives nine zeros, which matches the nine entries of UNITS.
     */
    private String[] getTroopUnitsArray(HashMap <String, Object> units) {
        if (units != null) {
            ArrayList<String> unitStringArray = new ArrayList<String>();
            for (String unit : UNITS) {
                Object count = units.get(unit);
                unitStringArray.add(count == null ? "0" : count.toString());
            }

            return unitStringArray.toArray(new String[0]);
        }
        return new String[] {"0","0","0","0","0","0","0","0","0"};
    }

    /**
     * The map must hold "user_id" and "login". Only a user_id greater than 0 makes the row
     * drillable; for example, "0" still shows the login but the row cannot be opened.
     */
    private ReportCell generateDrillPlayerReportCell(HashMap<String, Object> originPlayer, String name) {
        ReportCell uiData;
        uiData = new ReportCell(ReportCell.TYPE_NORMAL);
        String uid = originPlayer.get("user_id").toString();
        if (Integer.parseInt(uid) > 0) {
            uiData.drill = true;
            uiData.drillType = "player";
            uiData.drillKey = uid;
        }
        uiData.leftText = name;
        uiData.rightText = originPlayer.get("login").toString();
        return uiData;
    }

    /**
     * City rows are always drillable, and the whole village map is passed on as the drill key. The
     * text is "city_name (coords)".
     */
    private ReportCell generateDrillVillageReportCell(HashMap<String, Object> originVillage, String name) {
        ReportCell uiData;
        uiData = new ReportCell(ReportCell.TYPE_NORMAL);
        uiData.drill = true;
        uiData.drillType = "village";
        uiData.drillKey = originVillage;
        uiData.leftText = name;
        uiData.rightText = String.format("%s (%s)", originVillage.get("city_name"), originVillage.get("coords"));
        return uiData;
    }


    // getters

    public String getReportHeader() {
        // Null until an update whose report type matches one of the branches.
        return mReportHeader;
    }

    public ArrayList<ReportCell> getReportCells() {
        // Null before the first update with a non-null report type; after that, a list in display
        // order that may be empty.
        return mReportCells;
    }

    public String getReportId() {
        // Can be null after an update whose map had no "report_type".
        return mReportId;
    }

    public HashMap<String, Object> getReportData() {
        return mReportData;
    }

    public String getReportSubject() {
        return mReportSubject;
    }

}
