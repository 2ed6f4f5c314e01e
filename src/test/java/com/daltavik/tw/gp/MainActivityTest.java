/*
 * Drives MainActivity end to end under Robolectric, calling SDKManager the way Unity would. It
 * checks what comes back: messages to Unity read from the log, requests seen by the test server,
 * started activities and view state. Each test builds a fresh Host before the activity and stops
 * the server afterwards. Asynchronous results are polled with Host.await, which idles the main
 * looper between checks.
 */
package com.daltavik.tw.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daltavik.tw.gp.sdk.SDKManager;
import com.ljoy.chatbot.sdk.ELvaChatServiceSdk;
import com.torrora.android.sdk.activity.UserCenterActivity;
import com.torrora.android.sdk.service.SessionManager;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Role JSON in the shape Unity sends; the role test checks that playername, playerid and
     * gangname reach the server as roleName, roleId and partyName.
     */
    private static final String ROLE = "{\"type\":\"2\",\"playerid\":\"r1\",\"playername\":\"Ichigo\","
            + "\"viplevel\":\"3\",\"serverid\":\"s1\",\"gangname\":\"Gotei\"}";
    private Host host;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Host must exist first, because it points ConnectManager at the test server and registers
        // the bindings before setup runs onCreate, onStart and onResume.
        host = new Host();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        host.server.stop();
    }

    private JSONObject login() throws Exception {
        String message = Host.login();
        // Cuts the payload out of the Unity message, from after the first '(' (the method name has
        // none) to before the final ')'. For example, SDK_Object.OnLoginSuccess({"uid":"7"}) gives
        // {"uid":"7"}.
        return new JSONObject(message.substring(message.indexOf('(') + 1, message.length() - 1));
    }

    @Test
    public void startUpInitialisesTheSdks() throws Exception {
        // Start-up is asynchronous, so the test waits for the Unity-tagged log line reporting a
        // successful init.
        assertTrue(Host.await(() -> ShadowLog.getLogsForTag("Unity").stream()
                .anyMatch(item -> item.msg.equals("onInitFinished:true"))));
        assertEquals("YOUR_AIHELP_APP_ID", ELvaChatServiceSdk.appId);
    }

    @Test
    public void loginSendsTheServersUidAndTokenToUnity() throws Exception {
        JSONObject login = login();
        assertEquals(SessionManager.getInstance().getUserSession().getUserData().getUid(), login.getString("uid"));
        assertEquals(SessionManager.getInstance().getUserSession().getUserData().getToken(), login.getString("token"));
        assertEquals("pf_android_quicksdk_fr_tw", login.getString("channelid"));
    }

    @Test
    public void theSameDeviceKeepsItsAccount() throws Exception {
        String uid = login().getString("uid");
        SDKManager.getInstance().Logout();
        // Clearing the log drops the first OnLoginSuccess, so the second login() waits for a new
        // message instead of returning the old one at once.
        ShadowLog.clear();
        // Logout leaves the stored device id in place, so this checks that logging in again from
        // that device gets the first account's uid.
        assertEquals(uid, login().getString("uid"));
    }

    @Test
    public void logoutAndSwitchAccountEndInOnLogout() throws Exception {
        login();
        // Login with "SwitchAccount" logs out instead of logging in. The asserts run without
        // await, so the OnLogout message and the cleared session must already be there when Login
        // returns.
        SDKManager.getInstance().Login("SwitchAccount");
        assertEquals("SDK_Object.OnLogout()", Host.lastUnityMessage("OnLogout"));
        assertNull(SessionManager.getInstance().getUserSession());
        ShadowLog.clear();
        SDKManager.getInstance().Logout();
        assertEquals("SDK_Object.OnLogout()", Host.lastUnityMessage("OnLogout"));
    }

    @Test
    public void aFailedLoginSendsOnLoginFailed() throws Exception {
        // With the server down the login request fails, which must end in OnLoginFailed and leave
        // no session and no OnLoginSuccess behind.
        host.server.stop();
        SDKManager.getInstance().Login("");
        assertTrue(Host.await(() -> ShadowLog.getLogsForTag("QuickGameManager").stream()
                .anyMatch(item -> item.msg.startsWith("login failed"))));
        assertEquals("SDK_Object.OnLoginFailed()", Host.await(() -> Host.lastUnityMessage("OnLoginFailed")));
        assertNull(Host.lastUnityMessage("OnLoginSuccess"));
        assertNull(SessionManager.getInstance().getUserSession());
    }

    @Test
    public void roleInfoReachesTheServerTwiceWithTheCreationFlag() throws Exception {
        login();
        SDKManager.getInstance().SendRoleInfo(ROLE);
        // One SendRoleInfo yields two reports, and the one with isCreateRole "true" is picked out
        // whichever position it arrived in.
        assertTrue(Host.await(() -> host.server.reports.size() == 2));
        JSONObject created = host.server.reports.get(0).getString("isCreateRole").equals("true")
                ? host.server.reports.get(0) : host.server.reports.get(1);
        assertEquals("Ichigo", created.getString("roleName"));
        assertEquals("Gotei", created.getString("partyName"));
        assertEquals("r1", created.getString("roleId"));
    }

    @Test
    public void showCenterAndTheFloatingButtonOpenTheUserCenter() throws Exception {
        SDKManager.getInstance().ShowCenter();
        assertEquals(UserCenterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        login();
        Button button = floatingButton();
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        assertEquals(UserCenterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The floating button hides while the activity is paused, comes back on resume, and hides
        // again on logout.
        controller.pause();
        assertEquals(View.GONE, button.getVisibility());
        controller.resume();
        assertEquals(View.VISIBLE, button.getVisibility());
        SDKManager.getInstance().Logout();
        assertEquals(View.GONE, button.getVisibility());
    }

    /**
     * Looks only at direct children of the content view and returns the first Button, or null if
     * there is none; the floating button must sit there for this to find it.
     */
    private Button floatingButton() {
        View content = activity.findViewById(android.R.id.content);
        return findButton((android.view.ViewGroup) content);
    }

    private static Button findButton(android.view.ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof Button) {
                return (Button) group.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void theUserCenterChangesThePasswordAndShowsCdkeyAndErrors() throws Exception {
        login();
        // The user center fetches user info by itself, so the first await waits until the info
        // line shows the guest account name.
        UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        TextView info = center.findViewById(R.id.user_info);
        TextView message = center.findViewById(R.id.user_center_message);
        assertTrue(Host.await(() -> info.getText().toString().startsWith("guest")));
        ((TextView) center.findViewById(R.id.new_password)).setText("secret");
        center.findViewById(R.id.modify_password).performClick();
        assertTrue(Host.await(() -> message.getText().toString().equals("Password changed.")));
        // Repeating the change with the same fields now fails, and the server's own error text is
        // shown.
        center.findViewById(R.id.modify_password).performClick();
        assertTrue(Host.await(() -> message.getText().toString().equals("wrong old password")));
        center.findViewById(R.id.get_cdkey).performClick();
        assertTrue(Host.await(() -> message.getText().toString().matches("[0-9A-F]{8}")));
        // the server refuses a session it does not know
        SessionManager.getInstance().getUserSession().getUserData().setToken("expired");
        center.findViewById(R.id.get_cdkey).performClick();
        assertTrue(Host.await(() -> message.getText().toString().equals("not logged in")));
        // With the server gone, the screen falls back to its default network error text.
        host.server.stop();
        center.findViewById(R.id.get_cdkey).performClick();
        assertTrue(Host.await(() -> message.getText().toString().equals("Network error, please try again.")));
    }

    @Test
    public void facebookShareIsReportedToTheServer() throws Exception {
        login();
        SDKManager.getInstance().CallFacebookShare("s1", "r1");
        // The share goes out through a chooser started for result. Its wrapped SEND intent carries
        // a link built from the server URL, the server id and the role id; for example, s1 and r1
        // give <url>fb/s1/r1.
        Intent chooser = Host.await(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(host.server.url() + "fb/s1/r1", send.getStringExtra(Intent.EXTRA_TEXT));
        // Answering request code 10002 with RESULT_OK triggers the share report, which is sent
        // with shareStatus 1 and the shared link as fburl.
        shadowOf(activity).callOnActivityResult(10002, Activity.RESULT_OK, null);
        assertTrue(Host.await(() -> host.server.reports.size() == 1));
        JSONObject share = host.server.reports.get(0);
        assertEquals("share", share.getString("report"));
        assertEquals("1", share.getString("shareStatus"));
        assertEquals(send.getStringExtra(Intent.EXTRA_TEXT), share.getString("fburl"));
    }

    @Test
    public void destroyReleasesTheBindingsOfTheSdks() throws Exception {
        // Waiting for the first GPHelper log line lets the billing binding be made before destroy,
        // so the connections made at start-up exist when destroy unbinds them; three are expected.
        Host.await(() -> ShadowLog.getLogsForTag("Overseas.GPHelper").size() > 0);
        controller.pause().stop().destroy();
        assertEquals(3, shadowOf(host.app).getUnboundServiceConnections().size());
    }

    @Test
    public void chatAndPushTokenReachTheChatSdk() {
        // Opening chat passes the user name, player id and level into the chat SDK's static
        // fields, with the level under customInfo as playerLevel.
        SDKManager.getInstance().SDKOpenIMChat("s1", "Ichigo", "p1", "30", "3");
        assertEquals("Ichigo", ELvaChatServiceSdk.userName);
        assertEquals("p1", ELvaChatServiceSdk.userId);
        assertEquals("30", ((HashMap<?, ?>) ELvaChatServiceSdk.config.get("customInfo")).get("playerLevel"));
        SDKManager.getInstance().SetFirebaseToken("token-1");
        // An empty Firebase token is ignored, so the earlier token stays.
        SDKManager.getInstance().SetFirebaseToken("");
        assertEquals("token-1", ELvaChatServiceSdk.deviceToken);
    }

    @Test
    public void plainMessagesReachUnity() {
        SDKManager manager = SDKManager.getInstance();
        // Each call sends one Unity message, in call order. QuitGame answers with
        // OnNo3rdExiterProvide, and LoginRapidly ends in OnLoginSuccess, which is checked only by
        // prefix because its payload varies.
        manager.QuitGame();
        manager.OnQuitGame();
        manager.OnLoginFailed();
        manager.OnShareSuccess();
        manager.OnAiHelpDidReceiveNotification();
        manager.LoginRapidly();
        assertEquals("pf_android_quicksdk_fr_tw", manager.GetChannelLabel());
        assertEquals(java.util.Arrays.asList("SDK_Object.OnNo3rdExiterProvide()", "SDK_Object.OnQuitGame()",
                "SDK_Object.OnLoginFailed()", "SDK_Object.OnShareSuccess(Share success)",
                "SDK_Object.OnAiHelpDidReceiveNotification()"), Host.unityMessages().subList(0, 5));
        assertTrue(Host.unityMessages().get(5).startsWith("SDK_Object.OnLoginSuccess("));
    }
}
