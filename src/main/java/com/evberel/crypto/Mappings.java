package com.evberel.crypto;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.decoding.support.DecryptState;
import com.decoding.support.StringCipher;

class Mappings
{
    protected static String byteIv15;
    protected static String byteIv07;
    protected static String byteId15;
    protected static String byteIv11;
    protected static String byteCountToUse;
    protected static String byteIv08;
    protected static String byteId08;
    protected static String byteId11;
    protected static String byteIv03;
    protected static String byteIv06;
    protected static String byteId06;
    protected static String byteId07;
    protected static String byteId14;
    protected static String byteIv01;
    protected static String byteId09;
    protected static String byteId10;
    protected static String byteIv00;
    protected static String byteId12;
    protected static String byteId13;
    protected static String byteIv14;
    protected static String byteId00;
    protected static String byteIv13;
    protected static String byteId01;
    protected static String byteId04;
    protected static String byteIv02;
    protected static String byteId05;
    protected static String byteIv09;
    protected static String byteId02;
    protected static String byteId03;
    protected static String byteIv10;
    protected static String byteIv04;
    protected static String byteIv05;
    protected static String byteIv12;
    private static byte[] byteTable;
    private static short[] shortTable;
    private static int indexBase;
    private static int keyOffset;
    private static int charBase;
    private static char xorKeyChar;
    private static long longKey;
    private static int stateIndex1,stateIndex = 1;
    private static int intKey;

    static void initStaticState(){
    	indexBase=-751820811;
    	charBase=-1656085726;
    	byteTable=new byte[]{};
    	keyOffset=116;
    	intKey=(0x00000000|0x00000000);
    	xorKeyChar='\u5efe';
    	longKey=(0x00000000^0x00000000);
    }
    
    // Rebuilds a string from the lookup tables: each char is the previous one plus a masked table entry.
    private static void decodeFromTables(int keyByteOffset, short keyShortOffset, byte keyXorByte, int basePosition, int indexBase, Object[] outputResult){
		synchronized (DecryptState.lock) {
	        StringBuilder resultBuilder = new StringBuilder();        
	        int charCount = keyByteOffset + keyOffset;
			// -1 means the length is stored in the table itself
			boolean lengthFromTable = (charCount == -1);
	        int currentIndex;
	        byte byteFromTableSigned;
	        short shortFromTable;
	        if (lengthFromTable) {
	            currentIndex =
	            		indexBase + Mappings.indexBase;
	            if(byteTable == null){
		            charCount =
		            		(short) (shortTable[currentIndex] + keyOffset);
	            }
	            else{
		            charCount =
		            		(byte) (byteTable[currentIndex] + keyOffset);
	            }
	        }
	        if (charCount > (0x00000000^0x00000000)) {
	            DecryptState.index =
	            		indexBase + charCount - 2 +
	            		Mappings.indexBase + (lengthFromTable ? 1 : 0);
	            DecryptState.currentChar = (char) (basePosition + charBase);
	            resultBuilder.append(DecryptState.currentChar);
	            DecryptState.previousChar = DecryptState.currentChar;
	            DecryptState.counter = 1;
	            while (DecryptState.counter < charCount) {
	            	if(byteTable != null){
	                    byteFromTableSigned = byteTable[DecryptState.index--];
	                    DecryptState.currentChar = (char) (DecryptState.previousChar + ((byte) (byteFromTableSigned + keyShortOffset) ^ keyXorByte));
	            	}
	            	else{
	                    shortFromTable = shortTable[DecryptState.index--];
	                    DecryptState.currentChar = (char) (DecryptState.previousChar + ((short) (shortFromTable + keyShortOffset) ^ keyXorByte));
	                }
	                resultBuilder.append(DecryptState.currentChar);
	                DecryptState.previousChar = DecryptState.currentChar;
	                DecryptState.counter++;
	            }
	        }
	        String resultString = resultBuilder.toString();
	        outputResult[((0x00000000|0x00000000)^0x00000000)] = resultString;
		}
    }


    // Decodes a string by XOR with a key stream produced from a rolling four-char state.
    private static void decodeWithCipher(int secondCode, String intermediate, String encryptedText, String firstCode, char cipherChar, Object[] outputResult){
    	char[] key;
    	if(firstCode != null){
    		key = firstCode.toCharArray();
    	}else{
    		key = null;
    	}
    	char[] text;
    	if(encryptedText != null){
    		text = encryptedText.toCharArray();
    	}else{
    		text = null;
    	}
    	char[] state;
    	if(intermediate != null){
    		state = intermediate.toCharArray();
    	}else{
    		state = null;
    	}
		synchronized (StringCipher.lock) {
			state = state.clone();
			key = key.clone();
			state[((0x00000000 | 0x00000000))] = (char) (cipherChar ^ state[((0x00000000 | 0x00000000))]);
			key[(0x00000002 & 0x00000002)] += (char) secondCode;
			int length = text.length;
			char[] output = new char[length];
			StringCipher.position = 0;
	        
	        while (StringCipher.position < length) {
	            int position = StringCipher.position;
	            int keyIndex = (position + 2) % 4;
	            int nextIndex = (position + 3) % 4;
	            char nextChar = StringCipher.nextChar = (char) ((state[position % 4] * 32718 + key[keyIndex]) % 65535);
	            key[nextIndex] = (char) ((state[nextIndex] * 32718 + key[keyIndex]) / 65535);
	            state[nextIndex] = nextChar;
	            position = StringCipher.position;
	            output[position] = (char) (int) (text[position] ^ state[nextIndex] ^ longKey ^ intKey ^ xorKeyChar);
	            StringCipher.position = position + 1;
	        }

	        String result = new String(output);
	        outputResult[((0x00000000 | 0x00000000))] = result;
		}
    }

    static{
    	initStaticState();
    	int stackProfile = ((ViewConfiguration.getWindowTouchSlop() >> 8)-117);
    	short stackProfile0 = ((short) (-1 - TextUtils.lastIndexOf("", '0', 0)));
    	byte stackProfile1 = ((byte)(7 - TextUtils.indexOf("", '0')));
    	int stackProfile2 = ((1656085777) - ExpandableListView.getPackedPositionType(0L));
    	int stackProfile3 = (View.resolveSize(0, 0)+751820811);
    	Object[] co = new Object[1];
    	decodeFromTables(stackProfile, stackProfile0, stackProfile1, stackProfile2, stackProfile3, co);
    	byteCountToUse = ((String) co[0]).intern();
    	int stackProfile4 = (View.combineMeasuredStates(0, 0));
    	char stackProfile5 = ((char) Color.green(0));
    	Object[] decArray = new Object[1];
    	decodeWithCipher(stackProfile4, "", "", "\u0000\u0000\u0000\u0000", stackProfile5, decArray);
    	byteIv00 = ((String) decArray[0]).intern();
    	float f0 = TypedValue.complexToFloat(0);
    	int stackProfile6 = ((f0 > 0) ? 1 : ((f0 == 0) ? 0 : -1));
    	float f1 = TypedValue.complexToFraction(0, 0, 0);
    	char stackProfile9 = ((char) ((f1 > 0) ? 1 : ((f1 == 0) ? 0 : -1)));
    	Object[] decArray46 = new Object[1];
    	decodeWithCipher(stackProfile6, "", "", "\u0000\u0000\u0000\u0000", stackProfile9, decArray46);
    	byteId04 = ((String) decArray46[0]).intern();
    	int stackProfile10 = (ExpandableListView.getPackedPositionType(0L)-117);
    	short stackProfile11 = ((short)((-1)-TextUtils.lastIndexOf("",'0', 0, 0)));
    	byte stackProfile12 = ((byte)((ViewConfiguration.getKeyRepeatTimeout()>>16)-86));
    	int stackProfile13 = (1656085776-TextUtils.lastIndexOf("", '0'));
    	int stackProfile14 = (TextUtils.indexOf("", "") + 751820859);
    	Object[] decArray28 = new Object[1];
    	decodeFromTables(stackProfile10, stackProfile11, stackProfile12, stackProfile13, stackProfile14, decArray28);
    	byteIv01 = ((String) decArray28[0]).intern();
    	long stackProfile15 = (ViewConfiguration.getGlobalActionKeyTimeout());
    	boolean stackProfile16 = (stackProfile15<0);
    	int stackProfile17 = ((-116)-((stackProfile16)?-1:((stackProfile15==0)?0:1)));
    	short stackProfile18 = ((short)(ViewConfiguration.getEdgeSlop()>>16));
    	byte stackProfile19 = ((byte)((-86)-(ViewConfiguration.getMinimumFlingVelocity()>>16)));
    	float f2 = AudioTrack.getMinVolume();
    	int stackProfile21 = (1656085777 - ((f2 > 0) ? 1 : ((f2 == 0) ? 0 : -1)));
    	int stackProfile22 = ((751820859) - (ViewConfiguration.getFadingEdgeLength()>>16));
    	Object[] arr = new Object[1];
    	decodeFromTables(stackProfile17, stackProfile18, stackProfile19, stackProfile21, stackProfile22, arr);
    	byteId05 = ((String) arr[0]).intern();
    	float f3 = PointF.length(0, 0);
    	int stackProfile24 = (((f3 > 0) ? 1 : ((f3 == 0) ? 0 : -1))-117);
    	short stackProfile25 = ((short)(View.getDefaultSize(0, 0)));
    	long stackProfile26 = (ViewConfiguration.getGlobalActionKeyTimeout());
    	boolean stackProfile27 = (stackProfile26<0);
    	byte stackProfile28 = ((byte)(24-((stackProfile27)?-1:((stackProfile26==0)?0:1))));
    	int stackProfile29 = (View.getDefaultSize(0, 0)+1656085777);
    	int stackProfile30 = (751820896-(ViewConfiguration.getPressedStateDuration()>>16));
    	Object[] decArray36 = new Object[1];
    	decodeFromTables(stackProfile24, stackProfile25, stackProfile28, stackProfile29, stackProfile30, decArray36);
    	byteIv02 = ((String) decArray36[0]).intern();
    	int stackProfile31 = ((-117)-(ViewConfiguration.getScrollDefaultDelay()>>16));
    	short stackProfile32 = ((short)(ViewConfiguration.getScrollBarSize()>>8));
    	byte stackProfile33 = ((byte)(24+MotionEvent.axisFromString("")));
    	int stackProfile34 = (1656085777+(android.os.Process.myTid()>>22));
    	int stackProfile35 = (751820896-(ViewConfiguration.getMaximumDrawingCacheSize()>>24));
    	Object[] decArray38 = new Object[1];
    	decodeFromTables(stackProfile31, stackProfile32, stackProfile33, stackProfile34, stackProfile35, decArray38);
    	byteId06 = ((String) decArray38[0]).intern();
    	int stackProfile36 = (TextUtils.indexOf("", '0')+1944451692);
    	char stackProfile37 = ((char) (21890 - TextUtils.getOffsetAfter("", 0)));
    	Object[] decArray62 = new Object[1];
    	decodeWithCipher(stackProfile36, "", "", "\u0000\u0000\u0000\u0000", stackProfile37, decArray62);
    	byteIv03 = ((String) decArray62[0]).intern();
    	int stackProfile38 = (1944451690-TextUtils.lastIndexOf("", '0', 0, 0));
    	char stackProfile39 = ((char) ((21890) - (ViewConfiguration.getKeyRepeatTimeout()>>16)));
    	Object[] decArray64 = new Object[1];
    	decodeWithCipher(stackProfile38, "", "", "\u0000\u0000\u0000\u0000", stackProfile39, decArray64);
    	byteId07 = ((String) decArray64[0]).intern();
    	int stackProfile40 = (((KeyEvent.getMaxKeyCode()) >> 16));
    	double d0 = CdmaCellLocation.convertQuartSecToDecDegrees(0);
    	char stackProfile42 = ((char) (39332 - ((d0 > 0) ? 1 : ((d0 == 0) ? 0 : -1))));
    	Object[] decArray66 = new Object[1];
    	decodeWithCipher(stackProfile40, "", "", "\u0000\u0000\u0000\u0000", stackProfile42, decArray66);
    	byteIv04 = ((String) decArray66[0]).intern();
    	int stackProfile43 = ((TextUtils.indexOf("", '0'))+1);
    	float f4 = TypedValue.complexToFloat(0);
    	char stackProfile45 = ((char) (39332+((f4 > 0) ? 1 : ((f4 == 0) ? 0 : -1))));
    	Object[] decArray72 = new Object[1];
    	decodeWithCipher(stackProfile43, "", "", "\u0000\u0000\u0000\u0000", stackProfile45, decArray72);
    	byteId12 = ((String) decArray72[0]).intern();
    	int stackProfile47 = (View.resolveSize(0, 0)-117);
    	short stackProfile48 = ((short)(Color.argb(0, 0, 0, 0)));
    	byte stackProfile49 = ((byte)(ViewConfiguration.getLongPressTimeout()>>16));
    	int stackProfile50 = (1656085777-TextUtils.indexOf("", "", 0));
    	float f5 = TypedValue.complexToFraction(0, 0, 0);
    	int stackProfile52 = (751820934+((f5 > 0) ? 1 : ((f5 == 0) ? 0 : -1)));
    	Object[] decArray52 = new Object[1];
    	decodeFromTables(stackProfile47, stackProfile48, stackProfile49, stackProfile50, stackProfile52, decArray52);
    	byteIv05 = ((String) decArray52[0]).intern();
    	int stackProfile53 = ((-117)-(ViewConfiguration.getScrollBarSize()>>8));
    	short stackProfile54 = ((short)(ViewConfiguration.getTouchSlop()>>8));
    	byte stackProfile55 = ((byte)(ViewConfiguration.getTapTimeout()>>16));
    	int stackProfile56 = (1656085777-View.getDefaultSize(0, 0));
    	double d1 = CdmaCellLocation.convertQuartSecToDecDegrees(0);
    	int stackProfile58 = (751820934+((d1 > 0) ? 1 : ((d1 == 0) ? 0 : -1)));
    	Object[] decArray12 = new Object[1];
    	decodeFromTables(stackProfile53, stackProfile54, stackProfile55, stackProfile56, stackProfile58, decArray12);
    	byteId13 = ((String) decArray12[0]).intern();
    	int stackProfile59 = ((TextUtils.lastIndexOf("", '0'))-116);
    	short stackProfile60 = ((short)(TextUtils.indexOf("","",0)));
    	byte stackProfile61 = ((byte)((View.combineMeasuredStates(0, 0))-14));
    	int stackProfile62 = (1656085777-KeyEvent.getDeadChar(0, 0));
    	int stackProfile63 = (751820979-(ViewConfiguration.getMaximumDrawingCacheSize()>>24));
    	Object[] decArray76 = new Object[1];
    	decodeFromTables(stackProfile59, stackProfile60, stackProfile61, stackProfile62, stackProfile63, decArray76);
    	byteIv06 = ((String) decArray76[0]).intern();
    	int stackProfile64 = (ExpandableListView.getPackedPositionType(0L)-117);
    	long stackProfile65 = (ExpandableListView.getPackedPositionForGroup(0));
    	boolean stackProfile66 = (stackProfile65<0);
    	short stackProfile67 = ((short)((stackProfile66)?-1:((stackProfile65==0)?0:1)));
    	byte stackProfile68 = ((byte)(-14-(ViewConfiguration.getScrollDefaultDelay()>>16)));
    	float f6 = PointF.length(0, 0);
    	int stackProfile70 = (1656085777-((f6 > 0) ? 1 : ((f6 == 0) ? 0 : -1)));
    	int stackProfile71 = (TextUtils.indexOf("","")+751820979);
    	Object[] decArray80 = new Object[1];
    	decodeFromTables(stackProfile64, stackProfile67, stackProfile68, stackProfile70, stackProfile71, decArray80);
    	byteId14 = ((String) decArray80[0]).intern();
    	int stackProfile72 = (830626159-(Color.green(0)));
    	char stackProfile73 = ((char) ((-1) -((byte) KeyEvent.getModifierMetaStateMask())));
    	Object[] decArray82 = new Object[1];
    	decodeWithCipher(stackProfile72, "", "", "\u0000\u0000\u0000\u0000", stackProfile73, decArray82);
    	byteIv07 = ((String) decArray82[0]).intern();
    	int stackProfile74 = (830626159-(ViewConfiguration.getTouchSlop()>>8));
    	char stackProfile75 = ((char)(ViewConfiguration.getScrollBarFadeDuration()>>16));
    	Object[] decArray80a = new Object[1];
    	decodeWithCipher(stackProfile74, "", "", "\u0000\u0000\u0000\u0000", stackProfile75, decArray80a);
    	byteId15 = ((String) decArray80a[0]).intern();
    	int stackProfile76 = ((View.combineMeasuredStates(0, 0)));
    	char stackProfile77 = ((char) (18035 - TextUtils.lastIndexOf("", '0')));
    	Object[] decArray82a = new Object[1];
    	decodeWithCipher(stackProfile76, "", "", "\u0000\u0000\u0000\u0000", stackProfile77, decArray82a);
    	byteIv08 = ((String) decArray82a[0]).intern();
    	int stackProfile78 = (TextUtils.indexOf("",""));
    	float f7 = TypedValue.complexToFloat(0);
    	char stackProfile80 = ((char) (18036 - ((f7 > 0) ? 1 : ((f7 == 0) ? 0 : -1))));
    	Object[] decArray96 = new Object[1];
    	decodeWithCipher(stackProfile78, "", "", "\u0000\u0000\u0000\u0000", stackProfile80, decArray96);
    	byteId00 = ((String) decArray96[0]).intern();
    	long stackProfile81_0 = ExpandableListView.getPackedPositionForChild(0, 0);
    	int stackProfile81 = ((-118)-((stackProfile81_0<0)?-1:((stackProfile81_0==0)?0:1)));
    	short stackProfile82 = ((short)(android.os.Process.myTid()>>22));
    	byte stackProfile83 = ((byte)((96)-((byte)KeyEvent.getModifierMetaStateMask())));
    	int stackProfile84 = (1656085777+TextUtils.indexOf("", "", 0, 0));
		long stackProfile85 = SystemClock.uptimeMillis();
		boolean stackProfile85_0 = (stackProfile85 < 0);
		int stackProfile85_1 = (751821024+((stackProfile85_0)? -1 : ((stackProfile85 == 0) ? 0 : 1)));
    	Object[] decArray0 = new Object[1];
    	decodeFromTables(stackProfile81, stackProfile82, stackProfile83, stackProfile84, stackProfile85_1, decArray0);
    	byteIv09 = ((String) decArray0[0]).intern();
    	int stackProfile86 = ((-118)-ImageFormat.getBitsPerPixel(0));
    	short stackProfile87 = ((short)((TextUtils.indexOf("", '0', 0, 0)) + 1));
    	byte stackProfile88 = ((byte)((android.os.Process.getGidForName(""))+98));
    	int stackProfile89 = (TextUtils.lastIndexOf("", '0', 0)+1656085777+1);
    	int stackProfile90 = (751821025+(ViewConfiguration.getMaximumDrawingCacheSize()>>24));
    	Object[] decArray96a = new Object[1];
    	decodeFromTables(stackProfile86, stackProfile87, stackProfile88, stackProfile89, stackProfile90, decArray96a);
    	byteId01 = ((String) decArray96a[0]).intern();
    	long stackProfile91_0 = ExpandableListView.getPackedPositionForChild(0, 0);
    	int stackProfile91 = (((stackProfile91_0<0)?-1:((stackProfile91_0==0)?0:1)) - 116);
    	short stackProfile92 = ((short) (View.resolveSize(0, 0)));
    	byte stackProfile93 = ((byte) (56-(AndroidCharacter.getMirror('0'))));
    	long stackProfile94 = (SystemClock.uptimeMillis());
    	boolean stackProfile95 = (stackProfile94<0);
    	int stackProfile96 = (1656085778-((stackProfile95)?-1:((stackProfile94==0)?0:1)));
    	int stackProfile97 = (751821058-(Color.alpha(0)));
    	Object[] decArray92 = new Object[1];
    	decodeFromTables(stackProfile91, stackProfile92, stackProfile93, stackProfile96, stackProfile97, decArray92);
    	byteIv10 = ((String) decArray92[0]).intern();
    	double d2 = CdmaCellLocation.convertQuartSecToDecDegrees(0);
    	int stackProfile99 = ((-117)-((d2 > 0) ? 1 : ((d2 == 0) ? 0 : -1)));
    	short stackProfile100 = ((short)(ViewConfiguration.getDoubleTapTimeout()>>16));
    	byte stackProfile101 = ((byte)(7-(ImageFormat.getBitsPerPixel(0))));
    	long stackProfile102 = (ExpandableListView.getPackedPositionForGroup(0));
    	boolean stackProfile103 = (stackProfile102<0);
    	int stackProfile104 = (1656085777-((stackProfile103)?-1:((stackProfile102==0)?0:1)));
    	int stackProfile105 = (751821058+(ViewConfiguration.getEdgeSlop()>>16));
    	Object[] decArray104 = new Object[1];
    	decodeFromTables(stackProfile99, stackProfile100, stackProfile101, stackProfile104, stackProfile105, decArray104);
    	byteId02 = ((String) decArray104[0]).intern();
    	int stackProfile106 = (-1347107566-View.combineMeasuredStates(0, 0));
    	char stackProfile107 = ((char) ((TextUtils.indexOf("", "", 0, 0))));
    	Object[] decArray106a = new Object[1];
    	decodeWithCipher(stackProfile106, "", "", "\u0000\u0000\u0000\u0000", stackProfile107, decArray106a);
    	byteIv11 = ((String) decArray106a[0]).intern();
    	int stackProfile108 = (-1347107566-View.resolveSizeAndState(0, 0, 0));
    	long stackProfile109 = (android.os.Process.getElapsedCpuTime());
    	boolean stackProfile110 = (stackProfile109<0);
    	char stackProfile111 = ((char) (1-(((stackProfile110)?-1:((stackProfile109==0)?0:1)))));
    	Object[] decArray104a = new Object[1];
    	decodeWithCipher(stackProfile108, "", "", "\u0000\u0000\u0000\u0000", stackProfile111, decArray104a);
    	byteId03 = ((String) decArray104a[0]).intern();
    	long stackProfile112 = (SystemClock.elapsedRealtime());
    	boolean stackProfile113 = (stackProfile112<0);
    	int stackProfile114 = (1-((stackProfile113)?-1:((stackProfile112==0)?0:1)));
    	char stackProfile115 = ((char) (4611+((KeyEvent.getMaxKeyCode())>>16)));
    	Object[] decArray116 = new Object[1];
    	decodeWithCipher(stackProfile114, "", "", "\u0000\u0000\u0000\u0000", stackProfile115, decArray116);
    	byteIv12 = ((String) decArray116[0]).intern();
    	int stackProfile116 = (-1-MotionEvent.axisFromString(""));
    	char stackProfile117 = ((char) (4611+(View.combineMeasuredStates(0, 0))));
    	Object[] decArray116a = new Object[1];
    	decodeWithCipher(stackProfile116, "", "", "\u0000\u0000\u0000\u0000", stackProfile117, decArray116a);
    	byteId08 = ((String) decArray116a[0]).intern();
    	int stackProfile118 = (((android.os.Process.myPid())>>22)-117);
    	short stackProfile119 = ((short)(((-1)-android.os.Process.getGidForName(""))));
    	byte stackProfile120 = ((byte)((TextUtils.indexOf("", '0', 0, 0))+1+72));
    	int stackProfile121 = (1656085777-(View.MeasureSpec.makeMeasureSpec(0, 0)));
    	int stackProfile122 = (TextUtils.indexOf("", '0')+751821093);
    	Object[] decArray36a = new Object[1];
    	decodeFromTables(stackProfile118, stackProfile119, stackProfile120, stackProfile121, stackProfile122, decArray36a);
    	byteIv13 = ((String) decArray36a[0]).intern();
    	float f8 = PointF.length(0, 0);
    	int stackProfile124 = (-117-((f8 > 0) ? 1 : ((f8 == 0) ? 0 : -1)));
    	short stackProfile125 = ((short)(KeyEvent.normalizeMetaState(0)));
    	byte stackProfile126 = ((byte)((72)-(ViewConfiguration.getWindowTouchSlop()>>8)));
    	int stackProfile127 = (1656085777-(ViewConfiguration.getMinimumFlingVelocity()>>16));
    	int stackProfile128 = (TextUtils.indexOf("", '0', 0, 0)+751821093);
    	Object[] decArray36b = new Object[1];
    	decodeFromTables(stackProfile124, stackProfile125, stackProfile126, stackProfile127, stackProfile128, decArray36b);
    	byteId09 = ((String) decArray36b[0]).intern();
    	double d3 = CdmaCellLocation.convertQuartSecToDecDegrees(0);
    	int stackProfile129 = ((d3 > 0) ? 1 : ((d3 == 0) ? 0 : -1));
    	char stackProfile130 = ((char) (57073-(android.os.Process.getGidForName(""))));
    	Object[] decArray82b = new Object[1];
    	decodeWithCipher(stackProfile129, "", "", "\u0000\u0000\u0000\u0000", stackProfile130, decArray82b);
    	byteIv14 = ((String) decArray82b[0]).intern();
    	int stackProfile131 = (View.MeasureSpec.getMode(0));
    	long stackProfile132 = ExpandableListView.getPackedPositionForGroup(0);
    	boolean stackProfile133 = (stackProfile132<0);
    	char stackProfile134 = ((char) (57074-(((stackProfile133)?-1:((stackProfile132==0)?0:1)))));
    	Object[] decArray16 = new Object[1];
    	decodeWithCipher(stackProfile131, "", "", "\u0000\u0000\u0000\u0000", stackProfile134, decArray16);
    	byteId10 = ((String) decArray16[0]).intern();
    	int stackProfile135 = (((ExpandableListView.getPackedPositionChild(0L)))-1333157972);
    	char stackProfile136 = ((char)((39950)+(TextUtils.indexOf("", "", 0, 0))));
    	Object[] decArray136 = new Object[1];
    	decodeWithCipher(stackProfile135, "", "", "\u0000\u0000\u0000\u0000", stackProfile136, decArray136);
    	byteIv15 = ((String) decArray136[0]).intern();
    	int stackProfile137 = (-1333157973-(View.combineMeasuredStates(0, 0)));
    	char stackProfile138 = ((char) (39949-(TextUtils.indexOf("", '0', 0, 0))));
    	Object[] decArray136b = new Object[1];
    	decodeWithCipher(stackProfile137, "", "", "\u0000\u0000\u0000\u0000", stackProfile138, decArray136b);
    	byteId11 = ((String) decArray136b[0]).intern();
    	int nextState=stateIndex1+65;stateIndex=nextState%128;int oldSC=nextState%2;
    }
}
