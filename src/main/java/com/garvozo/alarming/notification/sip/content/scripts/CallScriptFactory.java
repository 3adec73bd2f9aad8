/*
 * Turns a user's language setting into a spoken call script. The language is parsed and checked
 * first, then a chain of locales is walked; for each one, a call-script configuration resource is
 * looked up by language tag and a text-to-speech talker is requested from the gateway's TTS
 * manager. The first locale with both a script and an available talker gives a
 * SettingsBasedScript, which carries the notification, user, profile name and audit profile.
 * Otherwise the final attempt decides which of three exceptions is thrown.
 */
package com.garvozo.alarming.notification.sip.content.scripts;

import com.garvozo.alarming.notification.sip.SipLocaleUtils;
import com.garvozo.alarming.notification.sip.content.Script;
import com.garvozo.alarming.notification.sip.profile.CallScriptConfig;
import com.garvozo.ignition.alarming.notification.NotificationContext;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManager;
import com.garvozo.ignition.gateway.services.tts.TTSSpeed;
import com.garvozo.ignition.gateway.services.tts.TTSTalker;
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor;

import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds a call's script from the {@link CallScriptConfig} resource named by the language tag of the user's
 * language, falling back from variant to country to language, then to English, until both a script and an
 * available voice are found.
 */
public class CallScriptFactory implements AlarmScriptFactory {

    @Override
    public Script buildScript(GatewayContext context, NotificationContext alarmContext, User user,
                              String profileName, String auditProfile, TTSSpeed speed)
            throws NoCompatibleScriptOrVoiceException {
        String lang = user.get(User.Language);
        Locale requested;
        try {
            // A blank or missing language means English. LocaleUtils accepts forms like "es",
            // "en_US" or "ja_JP_JP" and throws on anything else, such as "no language" with its
            // space; that failure is reported as an unusable locale.
            requested = StringUtils.isBlank(lang) ? Locale.ENGLISH : LocaleUtils.toLocale(lang);
        } catch (IllegalArgumentException e) {
            throw new NoCompatibleLocaleException(lang);
        }
        // A well-formed but unknown code such as "zz" parses without error, so it is rejected
        // here, before any resource or voice lookup.
        if (!Arrays.asList(Locale.getISOLanguages()).contains(requested.getLanguage())) {
            throw new NoCompatibleLocaleException(lang);
        }

        TTSEngineManager mgr = context.getModuleServicesManager().getService(TTSEngineManager.class);
        CallScriptConfig script = null;
        TTSTalker talker = null;
        for (Locale locale = requested; locale != null; locale = fallback(locale)) {
            script = context.getConfigurationManager()
                    .getResource(CallScriptConfig.META, SipLocaleUtils.localeToNormalizedLanguageTag(locale))
                    .map(DecodedResource::config)
                    .orElse(null);
            // With no TTS manager registered, every talker is null, so the call can only end in a
            // missing-voice error.
            talker = mgr == null ? null : mgr.getTalkerFor(new TTSVoiceDescriptor(locale));
            if (script != null && talker != null && talker.isAvailable()) {
                talker.setDesiredSpeed(speed);
                return new SettingsBasedScript(context, locale, script, talker, alarmContext, user, profileName, auditProfile);
            }
        }

        // The walk always ends on English, so script and talker here are those of the English
        // attempt, and the requested locale is what the message names.
        if (script == null) {
            throw new NoCompatibleScriptException(requested);
        }
        // A talker that exists but reports itself unavailable gives VoiceUnavailableException; no
        // talker at all gives NoCompatibleVoiceException.
        throw talker == null ? new NoCompatibleVoiceException(requested) : new VoiceUnavailableException();
    }

    /**
     * Steps down one level per call: es_ES_TRADNL becomes es_ES, then es, then en. For en it
     * returns null, which ends the caller's loop. en_GB goes straight to en and stops there.
     */
    private static Locale fallback(Locale locale) {
        if (StringUtils.isNotBlank(locale.getVariant())) {
            return new Locale(locale.getLanguage(), locale.getCountry());
        } else if (StringUtils.isNotBlank(locale.getCountry())) {
            return new Locale(locale.getLanguage());
        }
        return locale.equals(Locale.ENGLISH) ? null : Locale.ENGLISH;
    }
}
