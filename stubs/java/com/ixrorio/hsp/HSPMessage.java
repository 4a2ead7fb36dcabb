/*
 * Stand-in for the push server's client: each member's push setting, kept in
 * standin.PlatformServer, and push messages between members. A message to the member signed in
 * on this device reaches the receive listeners, when the member takes push messages.
 */
package com.ixrorio.hsp;

import com.ixrorio.hsp.auth.login.HSPSilosService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.PlatformServer;

/**
 * Push settings live on the shared PlatformServer member records. A send with nobody signed in or
 * an unknown receiver gets an error result. Any other send is added to PlatformServer.messages and
 * reaches the local listeners only when the receiver is the sender with push on. Every outcome is
 * answered through PlatformServer.answer.
 */
public final class HSPMessage {

    public interface HSPReceivePushNotificationListener {
        void onPushNotificationReceive(Map<String, Object> pushData);
    }

    public interface HSPSendPushNotificationCB {
        void onPushNotificationSend(HSPResult result);
    }

    private static final String SERVICE = "MESSAGESERVICE";
    private static final List<HSPReceivePushNotificationListener> listeners = new CopyOnWriteArrayList<>();

    private HSPMessage() {
    }

    public static void addPushNotificationReceiveListener(HSPReceivePushNotificationListener listener) {
        listeners.add(listener);
    }

    /** Sets whether the signed-in member takes push messages; false when nobody is signed in. */
    public static boolean setPushNotification(boolean enable) {
        PlatformServer.Member member = PlatformServer.memberByNo(HSPSilosService.getMemberNo());
        if (member == null) {
            return false;
        }
        member.pushEnabled = enable;
        return true;
    }

    public static boolean isEnablePushNotification() {
        PlatformServer.Member member = PlatformServer.memberByNo(HSPSilosService.getMemberNo());
        return member != null && member.pushEnabled;
    }

    public static void sendPushNotification(Long memberNo, String message, Map<String, String> data,
            final HSPSendPushNotificationCB callback) {
        long sender = HSPSilosService.getMemberNo();
        PlatformServer.Member receiver = PlatformServer.memberByNo(memberNo);
        if (sender == 0 || receiver == null) {
            PlatformServer.answer(() -> callback.onPushNotificationSend(
                    HSPResult.getResult(SERVICE, -2130706427, "no member " + memberNo)));
            return;
        }
        PlatformServer.messages.add(sender + "->" + memberNo + ": " + message);
        if (receiver.pushEnabled && receiver.memberNo == sender) {
            final Map<String, Object> push = new HashMap<>(data);
            push.put("content", message);
            push.put("senderMemberNo", sender);
            PlatformServer.answer(() -> {
                for (HSPReceivePushNotificationListener listener : listeners) {
                    listener.onPushNotificationReceive(push);
                }
            });
        }
        PlatformServer.answer(() -> callback.onPushNotificationSend(HSPResult.getSuccessResult(SERVICE)));
    }
}
