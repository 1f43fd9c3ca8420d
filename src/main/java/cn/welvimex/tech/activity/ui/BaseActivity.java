/*
 * Base screen for an EMV card reader. When SWIPE_DEVICE_TYPE is 4, the first created subclass
 * makes one static EmvSwipeController, starts its audio and turns on device-change detection. The
 * controller reports to a static listener. The listener forwards 17 of its callbacks to matching
 * abstract methods on currentActivity and ignores the rest. onResume sets currentActivity and
 * onDestroy clears it, so reader events reach whichever screen last resumed, and are dropped while
 * none is set.
 */
package cn.welvimex.tech.activity.ui;

import android.app.Activity;
import android.os.Bundle;

import cn.welvimex.tech.controller.Constant;

import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class BaseActivity extends Activity{
    /**
     * Static, so one controller serves every screen for the life of the process and is built only
     * once.
     */
    protected static EmvSwipeController emvSwipeController;

    /**
     * Set in onResume, cleared when that activity is destroyed, and read by the listener. It may
     * point at an activity that is no longer in front.
     */
    protected static BaseActivity currentActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // swipe device type 4 is the audio-jack reader
        if ((Constant.SWIPE_DEVICE_TYPE == 4) && (emvSwipeController == null)) {
            // The listener is a static nested class with no screen reference of its own. It
            // reaches screens only through currentActivity, which keeps the controller from
            // holding a finished screen.
            emvSwipeController = EmvSwipeController.getInstance(this, new MyEmvSwipeControllerListener());
            emvSwipeController.startAudio();
            emvSwipeController.setDetectDeviceChange(true);
        }
    }

    @Override
    protected void onResume(){
    	// For other device types, currentActivity is never set and stays null, so the listener
    	// drops every forwarded event.
    	if(Constant.SWIPE_DEVICE_TYPE == 4)
			currentActivity=this;
    	super.onResume();
    }

    @Override
    protected void onDestroy() {
    	// The identity check keeps a newer screen registered. For example, A resumes, then B
    	// resumes over A, then A is destroyed: currentActivity stays B.
    	if (currentActivity == this)
    		currentActivity = null;
    	super.onDestroy();
    }

    /**
     * Each forwarding method checks for null first, because currentActivity is empty before any
     * type-4 screen resumes and after the current one is destroyed. Callbacks with empty bodies
     * are simply ignored.
     */
    public static class MyEmvSwipeControllerListener implements EmvSwipeController.EmvSwipeControllerListener {

        @Override
        public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr,
                                             int atrLength) {

        }

        @Override
        public void onReturnPowerOffIccResult(boolean isSuccess) {

        }

        @Override
        public void onReturnApduResult(boolean isSuccess, String apdu, int apduLength) {

        }

        @Override
        public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apdu) {

        }

        @Override
        public void onReturnViposBatchExchangeApduResult(
                Hashtable<Integer, String> apduResults) {

        }

        @Override
        public void onReturnViposExchangeApduResult(String apduResult) {

        }

        @Override
        public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult, Hashtable<String, String> decodeData) {
            // Card check results go to the screen that last resumed, not necessarily the one that
            // started the check.
            if(currentActivity!=null)
            	currentActivity.onReturnCheckCardResult(checkCardResult, decodeData);
        }

        @Override
        public void onReturnCancelCheckCardResult(boolean isSuccess) {
        	if(currentActivity!=null)
        		currentActivity.onReturnCancelCheckCardResult(isSuccess);
        }

        @Override
        public void onReturnEmvCardDataResult(boolean isSuccess, String data) {
        }

        @Override
        public void onReturnEmvCardNumber(String cardNumber) {
        }

        @Override
        public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult startEmvResult, String info) {

        }

        @Override
        public void onReturnDeviceInfo(Hashtable<String, String> deviceInfo) {
        	if(currentActivity!=null)
            	currentActivity.onReturnDeviceInfo(deviceInfo);
        }

        @Override
        @Deprecated
        public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult) {
        }

        @Override
        public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult, Hashtable<String, String> decodeData) {
            if(currentActivity!=null)
            	currentActivity.onReturnTransactionResult(transactionResult, decodeData);
        }

        @Override
        public void onReturnEmvLoadLog(String[] emvLoadLog) {

        }

        @Override
        public void onReturnBatchData(String tlv) {
            if(currentActivity!=null)
            	currentActivity.onReturnBatchData(tlv);
        }

        @Override
        public void onReturnTransactionLog(String tlv) {

        }

        @Override
        public void onReturnReversalData(String tlv) {

        }

        @Override
        public void onReturnEmvReport(String report) {

        }

        @Override
        public void onReturnEmvReportList(Hashtable<String, String> emvReportList) {

        }

        @Override
        public void onReturnEncryptPinResult(Hashtable<String, String> result) {

        }

        @Override
        public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> result) {

        }

        @Override
        public void onReturnPowerOnNfcResult(boolean isSuccess, String atr, int atrLength) {

        }

        @Override
        public void onReturnPowerOffNfcResult(boolean isSuccess) {

        }

        @Override
        public void onReturnNfcDataResult(EmvSwipeController.NfcDataExchangeStatus encryptionStatus, String decryptData, int decryptDataLength) {

        }

        @Override
        public void onReturnUpdateCAPKResult(boolean isSuccess) {

        }

        @Override
        public void onReturnCAPKList(List<CAPK> CAPKList) {


        }

        @Override
        public void onReturnCAPKDetail(CAPK CAPKDetail) {

        }

        @Override
        public void onReturnCAPKLocation(String format) {

        }

        @Override
        public void onReturnEmvCardBalance(boolean isSuccess, String info) {

        }

        @Override
        public void onReturnEmvTransactionLog(String[] transactionLog) {

        }

        @Override
        public void onReturnUpdateTerminalSettingResult(
                EmvSwipeController.TerminalSettingStatus status) {

        }

        @Override
        public void onReturnKsn(Hashtable<String, String> result) {

        }

        @Override
        public void onReturnReadTerminalSettingResult(
                EmvSwipeController.TerminalSettingStatus status, String value) {

        }

        @Override
        public void onBatchDataDetected() {

        }

        @Override
        public void onOnlineProcessDataDetected() {

        }

        @Override
        public void onReversalDataDetected() {

        }

        @Override
        public void onRequestSelectApplication(ArrayList<String> appList) {

        }

        @Override
        public void onRequestSetAmount() {
            // Amount, PIN, online-processing, terminal-time and final-confirm requests are only
            // passed along here. The subclass that receives them is the one that must answer the
            // reader.
            if(currentActivity!=null)
            	currentActivity.onRequestSetAmount();
        }

        @Override
        public void onRequestPinEntry() {
            if(currentActivity!=null)
            	currentActivity.onRequestPinEntry();
        }

        @Override
        public void onRequestVerifyID(String text) {
        	
        }

        @Override
        public void onRequestCheckServerConnectivity() {
        }

        @Override
        public void onRequestOnlineProcess(String tlv) {
            // The TLV text is passed unchanged to the screen.
            if(currentActivity!=null)
            	currentActivity.onRequestOnlineProcess(tlv);
        }

        @Override
        public void onRequestTerminalTime() {
        	if(currentActivity!=null)
            	currentActivity.onRequestTerminalTime();
        }

        @Override
        public void onRequestDisplayText(EmvSwipeController.DisplayText displayText) {
        	if(currentActivity!=null)
                	currentActivity.onRequestDisplayText(displayText);
        }

        @Override
        public void onRequestClearDisplay() {
        	
        }

        @Override
        public void onRequestFinalConfirm() {
            if(currentActivity!=null)
            	currentActivity.onRequestFinalConfirm();
        }

        @Override
        public void onRequestReferProcess(String maskedPAN) {

        }

        @Override
        public void onAutoConfigProgressUpdate(double percentage) {

        }

        @Override
        public void onAutoConfigCompleted(boolean isDefaultSettings, String autoConfigSettings) {

        }

        @Override
        public void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError) {

        }

        @Override
        public void onRequestAdviceProcess(String tlv) {

        }

        @Override
        public void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus) {
            if(currentActivity!=null)
            	currentActivity.onBatteryLow(batteryStatus);
        }

        @Override
        public void onNoDeviceDetected() {
            if(currentActivity!=null)
            	currentActivity.onNoDeviceDetected();
        }

        @Override
        public void onDevicePlugged() {
            if(currentActivity!=null)
            	currentActivity.onDevicePlugged();
        }

        @Override
        public void onDeviceUnplugged() {
            if(currentActivity!=null)
            	currentActivity.onDeviceUnplugged();
        }

        @Override
        public void onDeviceHere(boolean isdeviceHere) {

        }

        @Override
        public void onError(EmvSwipeController.Error errorState) {
        	// Reader errors are forwarded like other events. With no current screen, they are
        	// lost.
        	if(currentActivity!=null)
                	currentActivity.onError(errorState);
        	
        }

        @Override
        public void onPowerDown() {

        }

        @Override
        public void onWaitingForCard(EmvSwipeController.CheckCardMode checkCardMode) {
            if(currentActivity!=null)
            	currentActivity.onWaitingForCard(checkCardMode);
        }
    }
    
    /**
     * Each of the 17 abstract methods below receives exactly one forwarded listener callback with
     * the same arguments. Every subclass must implement all of them, even if it ignores some.
     */
    public abstract void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult,
			Hashtable<String, String> decodeData);
    
    public abstract void onReturnCancelCheckCardResult(boolean isSuccess);
    
    public abstract void onReturnDeviceInfo(Hashtable<String, String> data);
    
    public abstract void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult,
			Hashtable<String, String> decodeData);
    
    public abstract void onReturnBatchData(String tlv);
    
    public abstract void onRequestSetAmount();
    
    public abstract void onRequestPinEntry();    
    
    public abstract void onRequestOnlineProcess(String tlv);
    
    public abstract void onRequestTerminalTime();
    
    public abstract void onRequestDisplayText(EmvSwipeController.DisplayText displayText);
    
    public abstract void onRequestFinalConfirm();
    
    public abstract void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus);
    
    public abstract void onNoDeviceDetected();    
    
    public abstract void onDevicePlugged();  
    
    public abstract void onDeviceUnplugged();
    
    public abstract void onWaitingForCard(EmvSwipeController.CheckCardMode checkCardMode);
    
    public abstract void onError(EmvSwipeController.Error errorState);
}
