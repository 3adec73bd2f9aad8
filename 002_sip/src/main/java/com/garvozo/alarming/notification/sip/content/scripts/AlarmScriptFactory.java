package com.garvozo.alarming.notification.sip.content.scripts;

import com.garvozo.alarming.notification.sip.content.Script;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;

public interface AlarmScriptFactory {

    Script buildScript(GatewayContext gwContext, NotificationContext context, User user, String locale, String auditProfile, TTSSpeed speed) throws NoCompatibleScriptOrVoiceException;
}
