package com.garvozo.alarming.notification.sip.content.scripts;

import com.garvozo.alarming.notification.sip.content.Script;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;

/**
 * Generates alarm notification scripts.
 */
public interface AlarmScriptFactory {
    /**
     *
     * @param context the current gateway context
     * @param alarmContext the context of the alarm notification the script is built for
     * @param user the user to whom the notification will go
     * @param profileName the name of the notification profile the script is built for
     * @param auditProfile the name of the audit profile the call is recorded to, may be blank
     * @param speed the speed the voice speaks at
     * @return the generated script
     * @throws NoCompatibleScriptOrVoiceException if no compatible script or voice can be found
     */
    Script buildScript(GatewayContext context, NotificationContext alarmContext,
                       User user, String profileName, String auditProfile, TTSSpeed speed)
            throws NoCompatibleScriptOrVoiceException;
}
