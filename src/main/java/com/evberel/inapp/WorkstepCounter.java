package com.evberel.inapp;

import android.graphics.Color;
import android.media.AudioTrack;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;

import com.cipher.state.IndexedCipherState;
import com.cipher.state.PairCipherState;
import com.evberel.enums.ShowSignedWithResult;
import com.evberel.enums.WorkstepFreeCounterlistCheckResult;
import com.evberel.helper.AppContext;
import com.evberel.helper.GeneralUtils;
import com.evberel.helper.SIGNificantLog;

import it.tidalwave.android.javax.xml.datatype.DatatypeConfigurationException;
import it.tidalwave.android.javax.xml.datatype.DatatypeFactory;
import it.tidalwave.android.javax.xml.datatype.Duration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public class WorkstepCounter implements Parcelable, Serializable {

    private static transient WorkstepCounter instance;

    private ArrayList<String> mSignedWorksteps;
    private long mCreationDate;
    private int mOriginalMaxFreeWorksteps = 3;
    private int mMaxFreeWorksteps = 3;
    private String mLifetimeString;

    private static final long serialVersionUID = -2483297197432974134L;
    private static int defaultMaxFreeWorksteps;
    private static String defaultLifetimeString;
    private static String counterFileName;
    private static String counterDirName;

    // string decoding tables, filled by initKeyTables()
    private static char[] keyChars;
    private static int keyShift;
    private static boolean useInlineKey;
    private static boolean useSecondaryKey;
    private static char[] keyTable;
    private static char keyOffset;

    // control-flow state updated throughout the class
    private static int flowState;
    private static int flowStateNext;

    public static final Parcelable.Creator<WorkstepCounter> CREATOR;

    static {
        flowState = 1;
        initKeyTables();
        defaultMaxFreeWorksteps = 3;

        Object[] object = new Object[1];
        decryptIndexed("", null, null, (Process.myPid() >> 22) + 127, object);
        defaultLifetimeString = ((String) object[0]).intern();

        object = new Object[1];
        decryptPairs("", (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 4,
                (byte) (86 - (ViewConfiguration.getPressedStateDuration() >> 16)), object);
        counterFileName = ((String) object[0]).intern();

        int dirNameSize = 10 - Color.blue(0);
        long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
        object = new Object[1];
        decryptPairs("", dirNameSize,
                (byte) (71 - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1)), object);
        counterDirName = ((String) object[0]).intern();

        CREATOR = new Parcelable.Creator<WorkstepCounter>() {
            @Override
            public WorkstepCounter createFromParcel(Parcel source) {
                return readCounter(source);
            }

            @Override
            public WorkstepCounter[] newArray(int size) {
                return newCounterArray(size);
            }

            public WorkstepCounter readCounter(Parcel source) {
                return new WorkstepCounter(source);
            }

            public WorkstepCounter[] newCounterArray(int size) {
                return new WorkstepCounter[size];
            }
        };

        int next = flowStateNext + 93;
        flowState = next % 128;
        if (next % 2 == 0) {
            throw null;
        }
    }

    private WorkstepCounter(int maxFreeWorksteps, String lifetimeString) {
        mSignedWorksteps = new ArrayList<>();
        mMaxFreeWorksteps = maxFreeWorksteps;
        mOriginalMaxFreeWorksteps = maxFreeWorksteps;
        mLifetimeString = lifetimeString;
    }

    public WorkstepCounter(Parcel source) {
        mSignedWorksteps = source.createStringArrayList();
        mCreationDate = source.readLong();
        mMaxFreeWorksteps = source.readInt();
        mOriginalMaxFreeWorksteps = source.readInt();
        mLifetimeString = source.readString();

        instance = this;
    }

    public static WorkstepCounter sharedInstance() {
        flowState = (flowStateNext + 113) % 128;
        if (instance == null) {
            loadWorkstepCounterFromFile();
            flowStateNext = (flowState + 59) % 128;
        }
        return instance;
    }

    public ArrayList<String> getSignedWorksteps() {
        flowStateNext = (flowState + 33) % 128;
        flowState = (flowStateNext + 43) % 128;
        return mSignedWorksteps;
    }

    public void setSignedWorksteps(ArrayList<String> signedWorksteps) {
        flowStateNext = (flowState + 17) % 128;
        mSignedWorksteps = signedWorksteps;

        if (signedWorksteps.size() > mMaxFreeWorksteps) {
            mMaxFreeWorksteps = mSignedWorksteps.size();
            flowStateNext = (flowState + 3) % 128;
        }
    }

    public int getMaxFreeWorksteps() {
        int next = flowStateNext + 67;
        flowState = next % 128;
        if (next % 2 != 0) {
            return mMaxFreeWorksteps;
        }
        throw null;
    }

    public void setMaxFreeWorksteps(int maxFreeWorksteps) {
        int next = flowState + 107;
        flowStateNext = next % 128;
        mMaxFreeWorksteps = maxFreeWorksteps;
        if (next % 2 == 0) {
            return;
        }
        throw null;
    }

    public int getOriginalMaxFreeWorksteps() {
        flowState = (flowStateNext + 25) % 128;
        int next = flowState + 31;
        flowStateNext = next % 128;
        if (next % 2 == 0) {
            return mOriginalMaxFreeWorksteps;
        }
        throw null;
    }

    public long getCreationDate() {
        int next = flowStateNext + 37;
        flowState = next % 128;
        if (next % 2 != 0) {
            return mCreationDate;
        }
        throw null;
    }

    public Date getCreationDateAsDate() {
        Date creationDate = new Date(mCreationDate);
        flowState = (flowStateNext + 27) % 128;
        return creationDate;
    }

    public void setCreationDate(long creationDate) {
        int previous = flowStateNext;
        flowState = (previous + 105) % 128;
        mCreationDate = creationDate;
        int next = previous + 97;
        flowState = next % 128;
        if (next % 2 != 0) {
            return;
        }
        throw null;
    }

    public int getFreeWorkstepsLeft() {
        flowStateNext = (flowState + 71) % 128;
        int freeWorkstepsLeft = mMaxFreeWorksteps - mSignedWorksteps.size();
        flowStateNext = (flowState + 55) % 128;
        return freeWorkstepsLeft;
    }

    public String getLifetimeString() {
        flowState = (flowStateNext + 27) % 128;
        flowStateNext = (flowState + 105) % 128;
        return mLifetimeString;
    }

    public void setLifetimeString(String lifetimeString) {
        int next = flowStateNext + 107;
        flowState = next % 128;
        mLifetimeString = lifetimeString;
        if (next % 2 != 0) {
            next = flowState + 61;
            flowStateNext = next % 128;
            if (next % 2 == 0) {
                return;
            }
        }
        throw null;
    }

    public WorkstepFreeCounterlistCheckResult check4Workstep2BAdded2FreeCounterList(String workstepSignatureData) {
        int next = flowStateNext + 51;
        flowState = next % 128;
        boolean alreadyCounted = mSignedWorksteps.contains(workstepSignatureData);
        if (next % 2 == 0) {
            // always throws ArithmeticException
            int divideByZero = 11 / 0;
        }

        if (alreadyCounted) {
            StringBuilder builder = new StringBuilder();
            Object[] object = new Object[1];
            decryptIndexed("", null, null, 127 - (ViewConfiguration.getMinimumFlingVelocity() >> 16), object);
            builder.append(((String) object[0]).intern()).append(workstepSignatureData);
            object = new Object[1];
            decryptPairs("", 26 - Color.blue(0), (byte) ((ViewConfiguration.getDoubleTapTimeout() >> 16) + 2), object);
            SIGNificantLog.d(builder.append(((String) object[0]).intern()).toString());
            flowStateNext = (flowState + 109) % 128;
            return WorkstepFreeCounterlistCheckResult.found;
        }

        if (mSignedWorksteps.size() >= mMaxFreeWorksteps) {
            flowState = (flowStateNext + 95) % 128;
            Object[] object = new Object[1];
            decryptIndexed("", null, null, View.resolveSizeAndState(0, 0, 0) + 127, object);
            SIGNificantLog.d(((String) object[0]).intern());
            return WorkstepFreeCounterlistCheckResult.noMoreFreeAvailable;
        }

        mSignedWorksteps.add(workstepSignatureData);

        boolean savingSuccessful = saveWorkstepCounter2File(this);
        if (savingSuccessful) {
            StringBuilder builder = new StringBuilder();
            Object[] object = new Object[1];
            decryptPairs("", 74 - (ViewConfiguration.getTapTimeout() >> 16), (byte) (35 - View.combineMeasuredStates(0, 0)), object);
            builder.append(((String) object[0]).intern()).append(workstepSignatureData);
            int countTextSize = (ViewConfiguration.getDoubleTapTimeout() >> 16) + 46;
            long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
            object = new Object[1];
            decryptPairs("", countTextSize,
                    (byte) (53 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1)), object);
            SIGNificantLog.d(builder.append(((String) object[0]).intern()).append(mSignedWorksteps.size()).toString());
            return WorkstepFreeCounterlistCheckResult.added;
        }

        Object[] object = new Object[1];
        decryptIndexed("", null, null, (Process.getThreadPriority(0) + 20 >> 6) + 127, object);
        String tag = ((String) object[0]).intern();
        object = new Object[1];
        decryptIndexed("", null, null, 127 - (ViewConfiguration.getLongPressTimeout() >> 16), object);
        SIGNificantLog.w(tag, ((String) object[0]).intern());
        mSignedWorksteps.remove(workstepSignatureData);
        return WorkstepFreeCounterlistCheckResult.savingFailed;
    }

    public static boolean isFreeSigningAvailable(WorkstepFreeCounterlistCheckResult workstepFreeCounterlistCheckResult) {
        flowState = (flowStateNext + 27) % 128;
        boolean available = true;
        switch (workstepFreeCounterlistCheckResult) {
            case added:
                break;
            case found:
                flowState = (flowStateNext + 55) % 128;
                break;
            default:
                available = false;
                break;
        }
        return available;
    }

    public static boolean showSignedWith(ShowSignedWithResult showSignedWithResult) {
        flowState = (flowStateNext + 33) % 128;
        boolean show = true;
        switch (showSignedWithResult) {
            case Do:
            case DoBecauseNoMoreFreeWorkstepSignsAvailable:
            case DoBecauseNotSubscribed:
                break;
            default:
                show = false;
                break;
        }
        flowState = (flowStateNext + 103) % 128;
        return show;
    }

    public static int showFreeWorkstepsLeftDialog(WorkstepFreeCounterlistCheckResult workstepFreeCounterlistCheckResult,
                                                  ShowSignedWithResult saveToFileWithResult,
                                                  int freeWorkstepsLeft) {
        flowState = (flowStateNext + 67) % 128;
        if (workstepFreeCounterlistCheckResult == WorkstepFreeCounterlistCheckResult.added) {
            int next = flowStateNext + 19;
            flowState = next % 128;
            if (next % 2 == 0) {
                // always throws ArithmeticException
                int divideByZero = 92 / 0;
            }
            if (saveToFileWithResult != ShowSignedWithResult.DontBecauseFreeWorkstepSignsAvailable) {
                return -1;
            }
            next = flowState + 19;
            flowStateNext = next % 128;
            if (next % 2 == 0) {
                return freeWorkstepsLeft;
            }
            throw null;
        }
        return -1;
    }

    public static boolean saveWorkstepCounter2File(WorkstepCounter workstepCounter2Save) {
        if (!AppContext.isClientApp() && !AppContext.isStandaloneApp()) {
            return false;
        }
        String fullfilename = Environment.getExternalStorageDirectory().getPath() + File.separator + counterDirName + File.separator + counterFileName;
        File file = new File(fullfilename).getAbsoluteFile();

        if (workstepCounter2Save == null) {
            return false;
        }
        if (workstepCounter2Save.getMaxFreeWorksteps() < 0) {
            workstepCounter2Save.setMaxFreeWorksteps(workstepCounter2Save.getOriginalMaxFreeWorksteps());
        }

        File _fullfilename = new File(fullfilename).getAbsoluteFile();
        if (!_fullfilename.exists()) {
            int next = flowState + 43;
            flowStateNext = next % 128;
            workstepCounter2Save.setCreationDate(System.currentTimeMillis());
            if (next % 2 != 0) {
                throw null;
            }
        }

        FileOutputStream fileStream = null;
        ObjectOutputStream os = null;
        try {
            String parent = _fullfilename.getParent();
            if (parent != null) {
                new File(parent).mkdirs();
            }
            fileStream = new FileOutputStream(file);
            os = new ObjectOutputStream(fileStream);
            os.writeObject(workstepCounter2Save);
        } catch (Exception e) {
            long elapsedCpuTime = Process.getElapsedCpuTime();
            Object[] object = new Object[1];
            decryptIndexed("", null, null, (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 126, object);
            String tag = ((String) object[0]).intern();
            object = new Object[1];
            decryptPairs("", TextUtils.indexOf("", '0', 0, 0) + 81, (byte) (Color.rgb(0, 0, 0) + 16777251), object);
            SIGNificantLog.w(tag, ((String) object[0]).intern());
            workstepCounter2Save.setMaxFreeWorksteps(-1);
            return false;
        } finally {
            GeneralUtils.closeQuietly(os);
            GeneralUtils.closeQuietly(fileStream);
        }

        int next = flowState + 69;
        flowStateNext = next % 128;
        if (next % 2 == 0) {
            return true;
        }
        throw null;
    }

    public static void loadWorkstepCounterFromFile() {
        flowState = (flowStateNext + 37) % 128;
        loadWorkstepCounterFromFile(defaultMaxFreeWorksteps, defaultLifetimeString);
        flowStateNext = (flowState + 117) % 128;
    }

    /**
     * @param defaultMaxWorksteps if (nothing loaded) create this default WSC
     */
    public static void loadWorkstepCounterFromFile(int defaultMaxWorksteps, String defaultLifetimeString) {
        if (!AppContext.isClientApp()) {
            int next = flowStateNext + 95;
            flowState = next % 128;
            if (next % 2 == 0) {
                AppContext.isStandaloneApp();
                throw null;
            }
            if (!AppContext.isStandaloneApp()) {
                if (instance == null) {
                    instance = new WorkstepCounter(defaultMaxWorksteps, defaultLifetimeString);
                }
                return;
            }
        }

        String fullfilename = Environment.getExternalStorageDirectory().getPath() + File.separator + counterDirName + File.separator + counterFileName;
        File file = new File(fullfilename).getAbsoluteFile();
        Date currentDate = new Date();

        WorkstepCounter loaded = null;
        FileInputStream fileStream = null;
        ObjectInputStream is = null;
        try {
            fileStream = new FileInputStream(file);
            is = new ObjectInputStream(fileStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    String name = desc.getName();
                    if (!name.equals(WorkstepCounter.class.getName())
                            && !name.equals(ArrayList.class.getName())
                            && !name.equals(String.class.getName())) {
                        throw new InvalidClassException(name);
                    }
                    return super.resolveClass(desc);
                }
            };
            loaded = (WorkstepCounter) is.readObject();

            if (loaded.getNextNewCounterDate().before(currentDate)) {
                flowStateNext = (flowState + 113) % 128;
                Object[] object = new Object[1];
                decryptIndexed("", null, null, (Process.myPid() >> 22) + 127, object);
                SIGNificantLog.d(((String) object[0]).intern());
                file.delete();
                loaded = null;
            }
        } catch (Exception e) {
            float maxVolume = AudioTrack.getMaxVolume();
            Object[] object = new Object[1];
            decryptIndexed("", null, null, (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 126, object);
            String tag = ((String) object[0]).intern();
            int messageSize = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 138;
            float scrollFriction = ViewConfiguration.getScrollFriction();
            object = new Object[1];
            decryptPairs("", messageSize,
                    (byte) ((scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 118), object);
            SIGNificantLog.w(tag, ((String) object[0]).intern());
        } finally {
            GeneralUtils.closeQuietly(fileStream);
            GeneralUtils.closeQuietly(is);
        }

        WorkstepCounter.instance = loaded == null ? new WorkstepCounter(defaultMaxWorksteps, defaultLifetimeString) : loaded;
        flowState = (flowStateNext + 119) % 128;
    }

    private Date addMonths(Date dt, int months) {
        int next = flowStateNext + 43;
        flowState = next % 128;
        int month;
        if (next % 2 != 0) {
            month = dt.getMonth() + months;
            if (month <= 11) {
                return new Date(dt.getYear(), month, 1, 0, 0, 0);
            }
        } else {
            month = dt.getMonth() << months;
            if (month <= 117) {
                return new Date(dt.getYear(), month, 1, 0, 0, 0);
            }
        }
        Date nextYear = new Date(dt.getYear() + 1, 0, 1, 0, 0, 0);
        flowState = (flowStateNext + 53) % 128;
        return nextYear;
    }

    private Date addDays(Date dt, int days) {
        int next = flowStateNext + 23;
        flowState = next % 128;
        int day;
        boolean overflow;
        if (next % 2 == 0) {
            day = dt.getDate() - days;
            overflow = day > 59;
        } else {
            day = dt.getDate() + days;
            overflow = day > 31;
        }
        if (!overflow) {
            Date result = new Date(dt.getYear(), dt.getMonth(), day, 0, 0, 0);
            flowStateNext = (flowState + 33) % 128;
            return result;
        }
        flowStateNext = (flowState + 85) % 128;
        Date result = addMonths(dt, 1);
        flowStateNext = (flowState + 33) % 128;
        return result;
    }

    private Date addHours(Date dt, int hours) {
        flowState = (flowStateNext + 69) % 128;
        int hour = dt.getHours() + hours;
        Date result;
        if (hour <= 23) {
            result = new Date(dt.getYear(), dt.getMonth(), dt.getDate(), hour, 0, 0);
        } else {
            flowStateNext = (flowState + 73) % 128;
            result = addDays(dt, 1);
        }
        flowState = (flowStateNext + 21) % 128;
        return result;
    }

    private Date addMinutes(Date dt, int minutes) {
        flowState = (flowStateNext + 83) % 128;
        int minute = dt.getMinutes() + minutes;
        Date result;
        if (minute > 59) {
            flowStateNext = (flowState + 1) % 128;
            result = addHours(dt, 1);
            flowStateNext = (flowState + 109) % 128;
        } else {
            result = new Date(dt.getYear(), dt.getMonth(), dt.getDate(), dt.getHours(), minute, 0);
        }
        return result;
    }

    private Date addSeconds(Date dt, int seconds) {
        int second = dt.getSeconds() + seconds;
        Date result;
        if (second > 59) {
            flowState = (flowStateNext + 41) % 128;
            result = addMinutes(dt, 1);
        } else {
            result = new Date(dt.getYear(), dt.getMonth(), dt.getDate(), dt.getHours(), dt.getMinutes(), second);
            flowState = (flowStateNext + 121) % 128;
        }
        return result;
    }

    public Date getNextNewCounterDate() {
        flowState = (flowStateNext + 105) % 128;
        DatatypeFactory df;
        try {
            df = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            e.printStackTrace();
            df = null;
        }
        Duration duration;
        if (df != null) {
            try {
                duration = df.newDuration(mLifetimeString);
            } catch (Exception e1) {
                duration = df.newDuration(defaultLifetimeString);
            }
        } else {
            duration = null;
        }

        Date origCounterDate = new Date(mCreationDate);

        Date nextDate = (Date) origCounterDate.clone();
        if (duration != null) {
            int next = flowStateNext + 19;
            flowState = next % 128;
            duration.addTo(nextDate);
            int years = duration.getYears();
            int months = duration.getMonths();
            int days = duration.getDays();
            int hours = duration.getHours();
            int minutes = duration.getMinutes();
            duration.getSeconds();
            if (next % 2 == 0) {
                throw null;
            }
            if (minutes > 0) {
                nextDate = new Date(nextDate.getYear(), nextDate.getMonth(), nextDate.getDate(), nextDate.getHours(), nextDate.getMinutes(), 0);
            } else if (hours > 0) {
                nextDate = new Date(nextDate.getYear(), nextDate.getMonth(), nextDate.getDate(), nextDate.getHours(), 0, 0);
            } else if (days > 0) {
                nextDate = new Date(nextDate.getYear(), nextDate.getMonth(), nextDate.getDate(), 0, 0, 0);
            } else if (months > 0) {
                nextDate = new Date(nextDate.getYear(), nextDate.getMonth(), 1, 0, 0, 0);
                flowStateNext = (flowState + 115) % 128;
            } else if (years > 0) {
                nextDate = new Date(nextDate.getYear(), 0, 1, 0, 0, 0);
            }
        } else {
            nextDate = addMonths(origCounterDate, 1);
            flowStateNext = (flowState + 21) % 128;
        }
        return nextDate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        flowStateNext = (flowState + 31) % 128;
        dest.writeStringList(mSignedWorksteps);
        dest.writeLong(mCreationDate);
        dest.writeInt(mMaxFreeWorksteps);
        dest.writeInt(mOriginalMaxFreeWorksteps);
        dest.writeString(mLifetimeString);
        int next = flowState + 81;
        flowStateNext = next % 128;
        if (next % 2 == 0) {
            return;
        }
        throw null;
    }

    @Override
    public int describeContents() {
        int previous = flowStateNext;
        flowState = (previous + 121) % 128;
        flowState = (previous + 57) % 128;
        return 0;
    }

    public static ArrayList<WorkstepCounter> convertParcelableArrayList2WorkstepCounterArrayList(ArrayList<Parcelable> parcelableArrayList) {
        ArrayList<WorkstepCounter> workstepCounterArrayList = null;
        if (parcelableArrayList != null) {
            flowStateNext = (flowState + 95) % 128;
            if (parcelableArrayList.size() > 0) {
                workstepCounterArrayList = new ArrayList<WorkstepCounter>();
                for (Parcelable p : parcelableArrayList) {
                    workstepCounterArrayList.add((WorkstepCounter) p);
                    flowStateNext = (flowState + 19) % 128;
                }
            }
        }
        return workstepCounterArrayList;
    }

    // Decodes a string by looking up its characters, read back to front, in keyChars.
    private static void decryptIndexed(String data, String chars, int[] ints, int offset, Object[] result) {
        try {
            char[] ka = chars != null ? chars.toCharArray() : null;
            byte[] code = data != null ? data.getBytes("") : null;
            String decoded;
            synchronized (IndexedCipherState.LOCK) {
                char[] keyChars = WorkstepCounter.keyChars;
                int keyShift = WorkstepCounter.keyShift;
                if (useInlineKey) {
                    char[] outChars = new char[IndexedCipherState.length = code.length];
                    for (IndexedCipherState.index = 0; IndexedCipherState.index < IndexedCipherState.length; IndexedCipherState.index++) {
                        outChars[IndexedCipherState.index] = (char) (keyChars[code[IndexedCipherState.length - 1 - IndexedCipherState.index] + offset] - keyShift);
                    }
                    decoded = new String(outChars);
                } else if (useSecondaryKey) {
                    char[] outChars = new char[IndexedCipherState.length = ka.length];
                    for (IndexedCipherState.index = 0; IndexedCipherState.index < IndexedCipherState.length; IndexedCipherState.index++) {
                        outChars[IndexedCipherState.index] = (char) (keyChars[ka[IndexedCipherState.length - 1 - IndexedCipherState.index] - offset] - keyShift);
                    }
                    decoded = new String(outChars);
                } else {
                    char[] outChars = new char[IndexedCipherState.length = ints.length];
                    for (IndexedCipherState.index = 0; IndexedCipherState.index < IndexedCipherState.length; IndexedCipherState.index++) {
                        outChars[IndexedCipherState.index] = (char) (keyChars[ints[IndexedCipherState.length - 1 - IndexedCipherState.index] - offset] - keyShift);
                    }
                    decoded = new String(outChars);
                }
            }
            result[0] = decoded;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decodes a string pairwise through the square table keyTable of width keyOffset, then XORs each char.
    private static void decryptPairs(String data, int size, byte padding, Object[] result) {
        char[] encoded = data != null ? data.toCharArray() : null;
        String decoded;
        synchronized (PairCipherState.LOCK) {
            char[] keyChars = WorkstepCounter.keyTable;
            char olen = WorkstepCounter.keyOffset;
            char[] output = new char[size];
            int newSize;
            if (size % 2 != 0) {
                newSize = size - 1;
                output[newSize] = (char) (encoded[newSize] - padding);
            } else {
                newSize = size;
            }
            if (newSize > 1) {
                for (PairCipherState.index = 0; PairCipherState.index < newSize; PairCipherState.index += 2) {
                    PairCipherState.first = encoded[PairCipherState.index];
                    PairCipherState.second = encoded[PairCipherState.index + 1];
                    if (PairCipherState.first == PairCipherState.second) {
                        output[PairCipherState.index] = (char) (PairCipherState.first - padding);
                        output[PairCipherState.index + 1] = (char) (PairCipherState.second - padding);
                        continue;
                    }
                    PairCipherState.firstRow = PairCipherState.first / olen;
                    PairCipherState.firstColumn = PairCipherState.first % olen;
                    PairCipherState.secondRow = PairCipherState.second / olen;
                    PairCipherState.secondColumn = PairCipherState.second % olen;
                    if (PairCipherState.firstColumn == PairCipherState.secondColumn) {
                        PairCipherState.firstRow = (PairCipherState.firstRow + olen - 1) % olen;
                        PairCipherState.secondRow = (PairCipherState.secondRow + olen - 1) % olen;
                        output[PairCipherState.index] = keyChars[PairCipherState.firstRow * olen + PairCipherState.firstColumn];
                        output[PairCipherState.index + 1] = keyChars[PairCipherState.secondRow * olen + PairCipherState.secondColumn];
                    } else if (PairCipherState.firstRow == PairCipherState.secondRow) {
                        PairCipherState.firstColumn = (PairCipherState.firstColumn + olen - 1) % olen;
                        PairCipherState.secondColumn = (PairCipherState.secondColumn + olen - 1) % olen;
                        output[PairCipherState.index] = keyChars[PairCipherState.firstRow * olen + PairCipherState.firstColumn];
                        output[PairCipherState.index + 1] = keyChars[PairCipherState.secondRow * olen + PairCipherState.secondColumn];
                    } else {
                        output[PairCipherState.index] = keyChars[PairCipherState.firstRow * olen + PairCipherState.secondColumn];
                        output[PairCipherState.index + 1] = keyChars[PairCipherState.secondRow * olen + PairCipherState.firstColumn];
                    }
                }
            }
            for (int i = 0; i < size; i++) {
                output[i] ^= 0x359a;
            }
            decoded = new String(output);
        }
        result[0] = decoded;
    }

    static void initKeyTables() {
        useInlineKey = true;
        keyChars = new char[]{};
        keyShift = 195;
        useSecondaryKey = true;
        keyOffset = '\u0006';
        keyTable = new char[]{};
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
