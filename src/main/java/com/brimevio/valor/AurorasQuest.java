/*
 * Holds a quest read from a server map: whether any quest is left, plus its level, description,
 * type, award data and objectives, each objective built from its own map. The constructor fills
 * the fields other than mQuestNotAvailable only when all_done is missing or zero. Both classes
 * write and read their fields by hand in a fixed order, so each class's writeObject and readObject
 * must change together.
 */
package com.brimevio.valor;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class AurorasQuest implements Serializable {
    private static final long serialVersionUID = -8485888644338308325L;
    
    boolean mQuestNotAvailable;

    boolean mFinished;

    Objective[] mObjectives;

    HashMap<String, Object> mAwards;

    int mLevel;

    String mDescription;

    String mType = "aurora";
    
    AurorasQuest(HashMap<String, Object> aurora) {
        // A missing or zero all_done means a quest is available; any other value leaves the
        // remaining fields at their defaults, with mType still "aurora".
        mQuestNotAvailable = aurora.get("all_done") == null ? false
                : (((Integer) aurora.get("all_done")) == 0 ? false : true);
        if (!mQuestNotAvailable) {
            // done and level must be present Integers, since unboxing null throws
            // NullPointerException; the same holds for each objective's done.
            mFinished = ((Integer) aurora.get("done")) == 0 ? false : true;
            mDescription = (String) aurora.get("descr");
            mLevel = (Integer) aurora.get("level");
            mAwards = (HashMap<String, Object>) aurora.get("award");
            mType = (String) aurora.get("type");
            @SuppressWarnings("unchecked")
            ArrayList<HashMap<String, Object>> objectives = (ArrayList<HashMap<String, Object>>) aurora
                    .get("objectives");
            mObjectives = new Objective[objectives.size()];
            int itr = 0;
            for (HashMap<String, Object> obj : objectives) {
                mObjectives[itr] = new Objective(obj);
                itr++;
            }
        }
    }
    
    /**
     * mQuestNotAvailable is not written, so a deserialized quest always reads it back as false;
     * writeUTF also throws if mDescription or mType is null.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeObject(mObjectives);
        stream.writeBoolean(mFinished);
        stream.writeObject(mAwards);
        stream.writeInt(mLevel);
        stream.writeUTF(mDescription);
        stream.writeUTF(mType);
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        mObjectives = (Objective[]) stream.readObject();
        mFinished = stream.readBoolean();
        mAwards = (HashMap<String, Object>) stream.readObject();
        mLevel = stream.readInt();
        mDescription = stream.readUTF();
        mType = stream.readUTF();
    }

    class Objective implements Serializable {
        private static final long serialVersionUID = 4530990678708137968L;

        String mName;

        String mDescription;

        String mObjectiveText;

        boolean mFinished;

        HashMap<String, Object> mAwardCondition;

        String mKey;

        String mType;

        Objective(HashMap<String, Object> data) {
            mName = (String) data.get("name");
            mDescription = (String) data.get("descr");
            mObjectiveText = (String) data.get("obj");
            mFinished = ((Integer) data.get("done")) == 0 ? false : true;
            mAwardCondition = (HashMap<String, Object>) data.get("award");
            mKey = (String) data.get("ref_key");
            mType = (String) data.get("type");
        }

        /**
         * readObject must read these fields in exactly this order, and every string passed to
         * writeUTF must be non-null.
         */
        private void writeObject(ObjectOutputStream stream) throws IOException {
            stream.writeUTF(mName);
            stream.writeUTF(mDescription);
            stream.writeUTF(mObjectiveText);
            stream.writeBoolean(mFinished);
            stream.writeObject(mAwardCondition);
            stream.writeUTF(mKey);
            stream.writeUTF(mType);
        }

        private void readObject(ObjectInputStream stream) throws IOException,
                ClassNotFoundException {
            mName = stream.readUTF();
            mDescription = stream.readUTF();
            mObjectiveText = stream.readUTF();
            mFinished = stream.readBoolean();
            mAwardCondition = (HashMap<String, Object>) stream.readObject();
            mKey = stream.readUTF();
            mType = stream.readUTF();
        }
    }
}
