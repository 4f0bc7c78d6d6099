/*
 * Bridges Unity scripts to the VS SDK: Unity calls the public methods on an instance built around
 * its activity, and each method forwards to VS.Companion, usually passing that activity along.
 * Replies go back through UnityPlayer.UnitySendMessage to the game object named in gameobjectName,
 * each on its own Unity method name. Some methods return a value directly (access token,
 * notification state, storage sizes). Some send a callback as soon as the SDK call returns (IAP
 * products, announcements, translation, gift codes). Login, logout and payment outcomes arrive
 * later through the listener that OnInit registers and handleResult dispatches.
 */
package com.selvilia.moonlit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.google.gson.Gson;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import vn.garritia.sdk.VS;
import vn.garritia.sdk.data.model.ActiveGiftCodeResult;
import vn.garritia.sdk.data.model.AnnouncementResponse;
import vn.garritia.sdk.data.model.IAPProductModel;
import vn.garritia.sdk.data.model.IAPProductResponse;
import vn.garritia.sdk.data.model.account.UserInfo;
import vn.garritia.sdk.helpers.DeviceUtils;

public class SEASDKManagerJava {
    private static final String TAG = "SEASDKManagerJava";
    /**
     * UnitySendMessage finds its receiver by this exact GameObject name, and every callback in
     * this class targets it, so Unity needs a live object with this name or no reply is delivered.
     */
    private String gameobjectName = "YGameLibGo";
    public SEASDKManagerJava(Activity _activity) {
        activity = _activity;
    }
    /**
     * Public and mutable: each SDK call reads it at the moment it runs, so it must hold a usable
     * activity (the constructor sets it) before any method passes it on.
     */
    public Activity activity;
    /**
     * A null langCode falls back to "vi". isPROD picks PROD or STAG mode. doInitialize has no debug
     * or notification parameter, so isDebug and isEnableNotification are not passed on (notifications
     * are asked for by EnableNotifications); its store and float-button flags keep their defaults
     * (true). The result listener is registered only after initialization, so
     * handleResult receives nothing until OnInit has run.
     */
    public void OnInit(String langCode, boolean isDebug, boolean isEnableNotification,boolean isPROD){
        Log.d(TAG, "SEASDKManagerJava OnInit");

        if(langCode == null){
            Log.d(TAG, "SEASDKManagerJava OnInit langCode == null");

            langCode = "vi";
        }
        Log.d(TAG, "SEASDKManagerJava OnInit langCode ==" + langCode);

        Log.d(TAG, "SEASDKManagerJava OnInit doInitialize start");

        if(isPROD){
            Log.d(TAG, "SEASDKManagerJava OnInit doInitialize start VS.SdkMode.PROD");

            VS.Companion.doInitialize(activity, VS.SdkMode.PROD, langCode, true, true);
        }else{
            Log.d(TAG, "SEASDKManagerJava OnInit doInitialize start VS.SdkMode.STAG");

            VS.Companion.doInitialize(activity, VS.SdkMode.STAG, langCode, true, true);
        }
        Log.d(TAG, "SEASDKManagerJava OnInit doInitialize end");

        VS.Companion.setResultListener(new VS.HandleResultListener() {
            @Override
            public void onActionComplete(int requestCode, String status, Object data) {
                handleResult(requestCode, status, data);
            }
        });

    }
    // Request codes: 273 login, 276 logout, 275 payment success, 289 payment failed,
    // 279 link, 280 unlink, 281 notification opened, 288 force upgrade, 290 web view closed
    private void  handleResult(int requestCode, String status, Object data){
        // Every branch except the last two also requires status "SUCCESS", and the literal is the
        // receiver so a null status simply fails the test; any other code or status falls through
        // and nothing happens.
        if (requestCode == VS.REQUEST_LOGIN_SUCCESS && "SUCCESS".equals(status)) {
            Gson gson = new Gson();
            // The login data must be a JSON String. Any other type throws ClassCastException
            // here. Only the user id is forwarded to Unity.
            UserInfo userInfo = gson.fromJson((String)data, UserInfo.class);
            Log.d(TAG, "userInfo:: "+gson.toJson(userInfo));
            Log.d(TAG, "SEASDKManagerJava handleResult REQUEST_LOGIN_SUCCESS userInfo.get_id = "+userInfo.get_id()+" getUsername "+userInfo.getUsername());
            UnityPlayer.UnitySendMessage(gameobjectName,"SEAOnLoginCallback",userInfo.get_id());
        } else if (requestCode == VS.REQUEST_LOGOUT_SUCCESS && "SUCCESS".equals(status)) {
            Log.d(TAG, "SEASDKManagerJava handleResult REQUEST_LOGOUT_SUCCESS ");
            UnityPlayer.UnitySendMessage(gameobjectName,"SEAOnLogoutCallback","0");
        } else if (requestCode == VS.REQUEST_PAYMENT_SUCCESS && "SUCCESS".equals(status)) {

            Log.d(TAG, "SEASDKManagerJava handleResult REQUEST_PAYMENT_SUCCESS ");
            // Both payment outcomes share one Unity method: "0" here means success, and "1" in the
            // failed branch below.
            UnityPlayer.UnitySendMessage(gameobjectName,"SEAOnPayCallback","0");
        } else if (requestCode == VS.REQUEST_PAYMENT_FAILED && "SUCCESS".equals(status)) {
            Log.d(TAG, "SEASDKManagerJava handleResult REQUEST_PAYMENT_FAILED ");

            UnityPlayer.UnitySendMessage(gameobjectName,"SEAOnPayCallback","1");
        }else if (requestCode == VS.REQUEST_LINK_ACCOUNT_SUCCESS && "SUCCESS".equals(status)) {

            // Link, unlink, notification-open and force-upgrade results are only logged, and Unity
            // gets no message for them.
            Log.d(TAG, "SEASDKManagerJava handleResult REQUEST_LINK_ACCOUNT_SUCCESS ");
        } else if (requestCode == VS.REQUEST_UNLINK_ACCOUNT_SUCCESS && "SUCCESS".equals(status)) {
            Log.d(TAG, "SEASDKManagerJava handleResult REQUEST_UNLINK_ACCOUNT_SUCCESS ");
        }else if (requestCode == VS.REQUEST_OPEN_NOTIFY_ONESIGNAL && "SUCCESS".equals(status)) {
            Log.d(TAG, "SEASDKManagerJava handleResult REQUEST_OPEN_NOTIFY_ONESIGNAL ");
        }else if (requestCode == VS.REQUEST_FORCE_UPGRADE) {
            Log.d(TAG, "SEASDKManagerJava handleResult REQUEST_FORCE_UPGRADE ");
        }

        else if (requestCode == VS.DIALOG_CLOSED) {

            // This branch matches on the code alone, whatever the status, and always sends "1".
            UnityPlayer.UnitySendMessage(gameobjectName,"SEAOnCloseWebViewCallback","1");
        }
    }

    public void OnLogin(){
        Log.d(TAG, "SEASDKManagerJava OnLogin");
        // Nothing is returned here; a successful login reaches Unity later through handleResult as
        // SEAOnLoginCallback.
        VS.Companion.doLogin(activity);
    }
    public void OnLoginLout(){
        Log.d(TAG, "SEASDKManagerJava OnLoginLout");
        // A successful logout comes back through handleResult as SEAOnLogoutCallback with "0".
        VS.Companion.doLogout();
    }

    /**
     * Hands the SDK's token straight back to the caller; no Unity callback is involved.
     */
    public String OnGetAccessToken(){
        Log.d(TAG, "OnGetAccessToken");
        String accessToken = VS.Companion.doGetAccessToken();
        Log.i(TAG, "OnGetAccessToken :: "+accessToken);
        return accessToken;
    }

    public void OnSwitchLanguage(String language){
        Log.d(TAG, "SEASDKManagerJava OnSwitchLanguage language =="+ language);
        VS.Companion.doChangeLanguage(language, activity);
    }
    public void OnONFloatWidget(){
        Log.d(TAG, "SEASDKManagerJava OnONFloatWidget");
        VS.Companion.doTurnOnWidget(activity);
    }
    public void OnOFFFloatWidget(){
        Log.d(TAG, "SEASDKManagerJava OnOFFFloatWidget");
        VS.Companion.doTurnOffWidget();
    }
    public void OnShowProfile(){
        Log.d(TAG, "SEASDKManagerJava OnShowProfile");
        VS.Companion.doShowProfile(activity);
    }

    public void OnGetIAPProducts(){
        Log.d(TAG, "SEASDKManagerJava OnGetIAPProducts");
        // The SDK returns the product list as JSON text, and the reply to Unity is sent from this
        // same call, not from handleResult.
        String jsonIAP = VS.Companion.doGetIAPProducts();
        Log.i("VIHUB", "JSON IAP:: "+jsonIAP);
        // The literal text "null" and an empty string both return early without any callback, so
        // Unity hears nothing in that case.
        if("null".equals(jsonIAP) || jsonIAP.isEmpty()){
            return;
        }
        Gson gson = new Gson();
        IAPProductResponse response = gson.fromJson(jsonIAP, IAPProductResponse.class);

        // Only a List whose first element is already an IAPProductModel is converted; an empty
        // list or any other shape ends without a callback. The cast below relies on that first
        // element for the whole list.
        if (response.getData() instanceof List) {
            List<?> list = response.getData();
            if (!list.isEmpty() && list.get(0) instanceof IAPProductModel) {
                List<IAPProductModel> productList = (List<IAPProductModel>)list;
                // Each product becomes a flat map of strings, so Gson writes one plain object per
                // item, e.g.
                // [{"code":"c1","name":"Gems","price":"0.99","productId":"p1","currency":"USD","displayPricing":"$0.99"}],
                // with keys in no fixed order.
                List<Map<String, String>> data = new ArrayList();
                for (IAPProductModel model : productList) {
                    Log.i("VIHUB", "ITEM:: code = "+model.getCode() +":: name = "+model.getName() +":: price = "+model.getPrice()+":: productId = "+model.getProductId()+":: currency = "+model.getCurrency());
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("code", model.getCode());
                    params.put("name", model.getName());
                    // price is the only field converted with String.valueOf, so a numeric price
                    // such as 12.5 arrives in Unity as the string "12.5".
                    params.put("price", String.valueOf(model.getPrice()));
                    params.put("productId", model.getProductId());
                    params.put("currency", model.getCurrency());
                    params.put("displayPricing", model.getDisplayPricing());
                    data.add(params);
                }
                String productListJson = new Gson().toJson(data);
                UnityPlayer.UnitySendMessage(gameobjectName,"SEAOnGetIAPProductsCallBack",productListJson);
            }
        }
    }
    /**
     * Renames Unity's arguments to the snake_case keys passed to the SDK; note that activeID goes
     * under character_id. Every value stays a string, price included. The payment outcome arrives
     * later through handleResult as SEAOnPayCallback.
     */
    public void onPayment(String packageCode, String productId,String orderID , String orderInfo , String charactorName, String activeID,
                          String serverName, String serverID, String price, String currency){
        Log.d(TAG, "onPayment Start");
        Map<String, String> params = new HashMap<String, String>();
        params.put("package_code", packageCode);
        params.put("product_id", productId);
        params.put("order_id", orderID);
        params.put("order_info", orderInfo);
        params.put("character_name", charactorName);
        params.put("character_id", activeID);
        params.put("server_name", serverName);
        params.put("server_id", serverID);
        params.put("price", price);
        params.put("currency", currency);
        Log.d("VIHUB", "onPayment params = "+params.toString());

        VS.Companion.doProcessIAP(activity, params);
        Log.d(TAG, "onPayment End");

    }

    /**
     * jsonText must be a JSON object. getString turns each top-level value into text, so
     * {"level":5,"mode":"pvp"} becomes level="5" and mode="pvp", and a nested object becomes its
     * JSON text. A parse error skips the SDK call. Parse errors and any exception thrown by the
     * SDK call are caught and only logged.
     */
    public void OnAFCustomTracking(String eventname,String jsonText){
        Log.d(TAG, "OnAFCustomTracking Start eventName =  "+eventname+"jsonData = "+jsonText);

        try {
            JSONObject jsonObj = new JSONObject(jsonText);
            Map<String, String> map = new HashMap<>();
            Iterator<String> iterator = jsonObj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();

                map.put(key, jsonObj.getString(key));
                Log.i(TAG, "OnAFCustomTracking ::key = "+key+"jsonObj.getString(key) = "+jsonObj.getString(key));
            }
            VS.Companion.doAFCustomTracking(eventname, map);

        } catch (Exception e) {
            Log.e(TAG, "JSON解析失败: " + e.getMessage());
        }
        Log.d(TAG, "OnAFCustomTracking End");

    }
    public void OnOpenDialog(String url, String requestId, int ratioPercent){
        Log.d(TAG, "OnOpenDialog Start");
        VS.Companion.doOpenDialog(activity, url, requestId, ratioPercent);
        Log.d(TAG, "OnOpenDialog End");

    }
    public void OnOpenWebView(String title, String url){
        Log.d(TAG, "OnOpenWebView Start");

        // The SDK takes url before title, the reverse of this method's parameter order.
        VS.Companion.doOpenWebView(url, title);
        Log.d(TAG, "OnOpenWebView End");

    }
    public void OnTranslateText(String text, String targetLang){
        Log.d(TAG, "OnTranslateText Start");
        // The translation is the SDK call's return value. It is sent to SEAOnTranslateTextCallback
        // before this method ends and is not returned to the caller.
        String targetText = VS.Companion.doTranslate1(text, targetLang);
        UnityPlayer.UnitySendMessage(gameobjectName, "SEAOnTranslateTextCallback", targetText);
        Log.d(TAG, "OnTranslateText End targetText = "+targetText);
    }
    public void OnOpenBindingUI(){
        Log.d(TAG, "OnOpenBindingUI Start");
        VS.Companion.doOpenBindingAccount();
        Log.d(TAG, "OnOpenBindingUI End");
    }

    public void OnBindngFacebook(){
        Log.d(TAG, "OnBindngFacebook Start");
        VS.Companion.doBindingAccountFB();
        Log.d(TAG, "OnBindngFacebook End");
    }
    public void OnUnBindngFacebook(){
        Log.d(TAG, "OnUnBindngFacebook Start");
        VS.Companion.doUnBindingAccountFB();
        Log.d(TAG, "OnUnBindngFacebook End");
    }
    public void OnBindngGoogle(){
        Log.d(TAG, "OnBindngGoogle Start");
        VS.Companion.doBindingAccountGG();
        Log.d(TAG, "OnBindngGoogle End");
    }
    public void OnUnBindngGoogle(){
        Log.d(TAG, "OnUnBindngGoogle Start");
        VS.Companion.doUnBindingAccountGG();
        Log.d(TAG, "OnUnBindngGoogle End");
    }
    public void  OnTurnONWarning(){
        Log.d(TAG, "OnTurnONWarning Start");
        VS.Companion.doTurnOnWarningWidget();
        Log.d(TAG, "OnTurnONWarning End");
    }
    public void OnTurnOFFWarning(){
        Log.d(TAG, "OnTurnOFFWarning Start");
        VS.Companion.doTurnOffWarningWidget();
        Log.d(TAG, "OnTurnOFFWarning End");
    }

    public void OnShareScreen(){
        Log.d(TAG, "OnShareScreen Start");
        // Uses the activity-only overload; OnShareImage below uses the bitmap overload.
        VS.Companion.doShareImage(activity);
        Log.d(TAG, "OnShareScreen End");
    }

    public void OnShareImage(String image){
        Log.d(TAG, "OnShareImage Start");
        // Only OutOfMemoryError from decoding a large file is caught here; any other exception
        // propagates to the caller.
        try{
            Log.d(TAG, "OnShareImage Start 0000");
            // A null path, or an activity that is missing or finishing, skips sharing without any
            // report.
            if (image != null && activity != null && !activity.isFinishing()) {
                Log.d(TAG, "OnShareImage Start 1111");

                // decodeFile returns null when the path is unreadable or is not an image, and then
                // nothing is shared and nothing is reported.
                Bitmap bmp = BitmapFactory.decodeFile(image);
                if (bmp != null) {
                    Log.d(TAG, "OnShareImage Start 2222");

                    VS.Companion.doShareImage(bmp, activity);
                }
            }

        } catch (OutOfMemoryError e) {
            Log.e(TAG, "OOM when decoding image", e);
        }

        Log.d(TAG, "OnShareImage End");
    }
    public boolean OnCheckEnableNotifications(){
        Log.d(TAG, "OnCheckEnableNotifications Start");
        // Returns the SDK's answer directly; logging is the only other effect.
        boolean isEnable = VS.Companion.sdkAreNotificationEnabled(activity);
        if(isEnable){
            Log.d(TAG, "OnCheckEnableNotifications End isEnable = true");
        }else{
            Log.d(TAG, "OnCheckEnableNotifications End isEnable = false");

        }
        return isEnable;

    }
    public void EnableNotifications(){
        Log.d(TAG, "EnableNotifications Start");
        // Nothing is returned; the resulting state can be read afterwards with
        // OnCheckEnableNotifications.
        VS.Companion.doEnableNotification(activity);
        Log.d(TAG, "EnableNotifications End");

    }
    public void OnAddLocalPushCountdownOnce(String id, String title, String subTitle, String body, long seconds){
        Log.d(TAG, "OnAddLocalPushCountdownOnce Start");

        // seconds is passed through unchanged; the same id string is what OnRemoveLocalPush
        // accepts.
        VS.Companion.doAddLocalPushCountdownOnce(activity, id, title, subTitle, body, seconds);
        Log.d(TAG, "OnAddLocalPushCountdownOnce End");
    }

    public void OnAddLocalPushCountdownRepeat(String id, String title, String subTitle, String body, long seconds){
        Log.d(TAG, "OnAddLocalPushCountdownRepeat Start");
        VS.Companion.doAddLocalPushCountdownRepeat(activity, id, title, subTitle, body, seconds);
        Log.d(TAG, "OnAddLocalPushCountdownRepeat End");
    }

    public void OnAddLocalPushTimingOnce(String id, String title, String subTitle,String body, int timeMin,int timeHour,int Day,int Month,int Year){

        // Unity sends months 1-12, so Month 1 is passed as 0 and Month 12 as 11. The other values
        // are reordered year-first but are not changed.
        Log.d(TAG, "OnAddLocalPushTimingOnce 1111 Start");
        // doAddLocalPushTimingOnce takes year, month (0-11), date, hour, minute.
        VS.Companion.doAddLocalPushTimingOnce(activity, id, title, subTitle, body, Year, Month - 1, Day, timeHour, timeMin);
        Log.d(TAG, "OnAddLocalPushTimingOnce End");
    }
    public void OnAddLocalPushTimingRepeatDay(String id, String title, String subTitle, String body, int Day,int hour, int minute){
        Log.d(TAG, "OnAddLocalPushTimingRepeatDay Start");
        // Day is accepted but not forwarded; the SDK receives hour and minute followed by a fixed
        // 0.
        VS.Companion.doAddLocalPushTimingRepeatDay(activity, id, title, subTitle, body, hour, minute, 0);
        Log.d(TAG, "OnAddLocalPushTimingRepeatDay End");
    }

    public void OnAddLocalPushTimingRepeatWeek(String id, String title, String subTitle, String body, int weekday,int hour, int minute, int second){

        Log.d(TAG, "OnAddLocalPushTimingRepeatWeek Start");
        // Every value is forwarded unchanged and in the order received.
        VS.Companion.doAddLocalPushTimingRepeatWeek(activity, id, title, subTitle, body, weekday, hour, minute, second);
        Log.d(TAG, "OnAddLocalPushTimingRepeatWeek End");
    }
    public void OnAddLocalPushTimingRepeatMonth(String id, String title, String subTitle, String body, int Month, int Day,
                                                  int hour, int minute, int extra1, int extra2){

        Log.d(TAG, "OnAddLocalPushTimingRepeatMonth Start");
        // Of the date fields only Day, hour and minute are forwarded. Month, extra1 and extra2 are
        // not used, and the SDK gets two nulls and a trailing 0 in the remaining slots.
        VS.Companion.doAddLocalPushTimingRepeatMonth(activity, id, title, subTitle, body, Day, null, null, hour, minute, 0);
        Log.d(TAG, "OnAddLocalPushTimingRepeatMonth End");
    }

    public void OnRemoveLocalPush(String id){
        Log.d(TAG, "OnRemoveLocalPush Start");
        VS.Companion.doRemoveLocalPush(activity, id);
        Log.d(TAG, "OnRemoveLocalPush End");
    }

    public void OnRemoveAllLocalPush(){
        Log.d(TAG, "OnRemoveAllLocalPush Start");
        VS.Companion.doRemoveAllLocalPush(activity);
        Log.d(TAG, "OnRemoveAllLocalPush End");
    }

    public void OnGetAnnouncement(){
        Log.d(TAG, "SEASDKManagerJava OnGetAnnouncement");
        List<AnnouncementResponse.AnnouncementData> announcementData = VS.Companion.doGetAnnouncement();
        
        Log.i("VIHUB", "Announcement data received: " + (announcementData == null ? 0 : announcementData.size()) + " items");
        
        // Unity gets "0" for a null or empty list and a JSON array otherwise, so the receiver must
        // check for "0" before parsing.
        if (announcementData == null || announcementData.isEmpty()) {
            Log.w(TAG, "No announcement data available");
            UnityPlayer.UnitySendMessage(gameobjectName, "SEAOnGetAnnouncementCallback", "0");
            return;
        }

        List<Map<String, String>> list = new ArrayList<>();
        for (AnnouncementResponse.AnnouncementData item : announcementData) {
            Log.i("VIHUB", "Announcement ITEM:: id = " + item.getId() + ":: title = " + item.getTitle() + 
                  ":: content = " + item.getContent() + ":: publishedDate = " + item.getPublishedDate());
            
            // Each item becomes a map of four strings, and the list serializes as
            // [{"id":"a1","title":"Hi","content":"...","publishedDate":"..."}], with keys in no
            // fixed order.
            Map<String, String> params = new HashMap<>();
            params.put("id", item.getId());
            params.put("title", item.getTitle());
            params.put("content", item.getContent());
            params.put("publishedDate", item.getPublishedDate());
            list.add(params);
        }
        
        String jsonData = new Gson().toJson(list);
        Log.i(TAG, "Announcement jsonData: " + jsonData);
        UnityPlayer.UnitySendMessage(gameobjectName, "SEAOnGetAnnouncementCallback", jsonData);
    }

    public void OnDoOpenRating(){
        Log.d(TAG, "OnDoOpenRating Start");
        VS.Companion.doOpenRating();
        Log.d(TAG, "OnDoOpenRating End");
    }
    public long OnGetDeviceStorage(){
        Log.d(TAG, "OnGetDeviceStorage Start");
        // Each call runs its own storage query. This method returns the available_storage field,
        // while OnGetDeviceStorageByFree returns free_storage from a separate query.
        DeviceUtils.DeviceStorageInfo storage =VS.Companion. doGetDeviceStorageCapacity();
        Log.d(TAG, "OnGetDeviceStorage End storage.available_storage"+storage.available_storage);
        return storage.available_storage;
    }

    public long OnGetDeviceStorageByFree(){
        Log.d(TAG, "OnGetDeviceStorageByFree Start");

        DeviceUtils.DeviceStorageInfo storage =VS.Companion. doGetDeviceStorageCapacity();
        Log.d(TAG, "OnGetDeviceStorageByFree End storage.free_storage"+storage.free_storage);
        return storage.free_storage;
    }

    public void OnAddExchangeCode(String giftCode,String serverID,String characterId){
        Log.d(TAG, "OnAddExchangeCode Start");
        // The SDK takes characterId before serverID, the reverse of this method's parameter order,
        // and its result is sent to Unity before this method returns.
        ActiveGiftCodeResult result  = VS.Companion.doActiveGiftCode(giftCode, characterId, serverID);
        // Success sends "0"; failure sends the SDK's message text instead, so Unity reads any
        // other string as the error message.
        if(result.getStatus()){
            UnityPlayer.UnitySendMessage(gameobjectName,"SEAOnExchangeCodeCallback","0");
        }else{
            UnityPlayer.UnitySendMessage(gameobjectName,"SEAOnExchangeCodeCallback",result.getMessage());
        }
        Log.d(TAG, "OnAddExchangeCode End");

    }
}
