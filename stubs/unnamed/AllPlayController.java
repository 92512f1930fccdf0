// Stand-in for the public side of Qualcomm's AllPlay click SDK (the SDK is not served here), whose controller
// internals (com.qualcomm.qce.allplay.clicksdk) the app holds: starting it connects that controller to the SDK's
// player manager (the speaker stand-in, com.qualcomm.qce.allplay.controllersdk.PlayerManager); stopping disconnects it.
package unnamed;

import android.content.Context;

import com.qualcomm.qce.allplay.clicksdk.AllPlayControllerInternal;
import com.qualcomm.qce.allplay.controllersdk.PlayerManager;

public class AllPlayController {
    public static void start(Context context) {
        AllPlayControllerInternal controller = AllPlayControllerInternal.getInstance();
        if (controller.playerManager != null) return;
        controller.context = context.getApplicationContext();
        controller.zoneState = AllPlayPlayer.getInstance();
        controller.loadSavedZoneIds(context.getSharedPreferences(controller.prefName, 0).getString(controller.selectedDeviceKey, null));
        PlayerManager manager = new PlayerManager(context);
        manager.setControllerEventListener(controller);
        controller.playerManager = manager;
        manager.start();
    }

    public static void stop(Context context) {
        AllPlayControllerInternal controller = AllPlayControllerInternal.getInstance();
        if (controller.playerManager == null) return;
        controller.setCurrentZone2(null, false);
        controller.playerManager.stop();
        controller.playerManager = null;
    }
}
