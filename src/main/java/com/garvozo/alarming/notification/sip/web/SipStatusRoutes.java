/*
 * Serves the SIP notification status as JSON over three gateway routes, each limited to users
 * allowed into the status section. One route lists the text-to-speech voices, one lists every SIP
 * profile with its state and calls, and one returns a single profile picked by the name in the
 * path. The two profile routes share getSipProfiles for the lookup and the toJson overloads for
 * output, and each call carries the same fields the CallQueueStatus panel shows. mountRoutes must
 * run before any handler can be reached.
 */
package com.garvozo.alarming.notification.sip.web;

import com.garvozo.alarming.notification.sip.call.CallInfo;
import com.garvozo.alarming.notification.sip.call.CallManager;
import com.garvozo.alarming.notification.sip.profile.SipNotificationProfile;
import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.services.tts.TTSEngineManager;
import com.garvozo.ignition.gateway.services.tts.TTSVoiceDescriptor;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SipStatusRoutes {

  private final RouteGroup routes;

  public SipStatusRoutes(GatewayContext context, RouteGroup group) {
    routes = group;
  }

  public void mountRoutes() {
    routes.newRoute("/status/voices")
        .handler(this::getVoices)
        .type("application/json")
        .restrict(WicketAccessControl.STATUS_SECTION)
        .mount();

    routes.newRoute("/status/profiles")
        .handler(this::getProfiles)
        .type("application/json")
        .restrict(WicketAccessControl.STATUS_SECTION)
        .mount();

    // The :name path segment is read back as the "name" parameter in getDetail.
    routes.newRoute("/status/profile/:name")
        .handler(this::getDetail)
        .type("application/json")
        .restrict(WicketAccessControl.STATUS_SECTION)
        .mount();
  }

  private JSONObject getVoices(RequestContext request, HttpServletResponse httpServletResponse) throws JSONException {
    JSONArray voices = new JSONArray();
    TTSEngineManager manager = request.getGatewayContext()
        .getModuleServicesManager()
        .getService(TTSEngineManager.class);

    if (manager != null) {
      // Each voice becomes an object with its name and locale string, the locale being empty when
      // the descriptor has none; with no TTS service the array stays empty.
      for (TTSVoiceDescriptor voice : manager.getVoices()) {
        voices.put(new JSONObject()
            .put("name", voice.getName())
            .put("locale", voice.getLocale() == null ? "" : voice.getLocale().toString()));
      }
    }
    return new JSONObject().put("voices", voices);
  }

  private JSONObject getProfiles(RequestContext request, HttpServletResponse httpServletResponse) throws JSONException {
    JSONArray profiles = new JSONArray();
    for (SipNotificationProfile profile : getSipProfiles(request.getGatewayContext())) {
      profiles.put(toJson(profile));
    }
    return new JSONObject().put("profiles", profiles);
  }

  private JSONObject getDetail(RequestContext request, HttpServletResponse httpServletResponse) throws JSONException {
    String name = request.getParameter("name");

    // Takes the first profile whose name equals the path value exactly, case included.
    Optional<SipNotificationProfile> profile = getSipProfiles(request.getGatewayContext()).stream()
        .filter(sip -> sip.getName().equals(name))
        .findFirst();

    // With org.json, putting a null value leaves the key out, so an unknown name produces an empty
    // object rather than an explicit null profileDetails.
    return new JSONObject().put("profileDetails", profile.isPresent() ? toJson(profile.get()) : null);
  }

  /**
   * Same filtering as the status panel: names that resolve to null or to another profile type are
   * dropped, and an absent notification service yields an empty list.
   */
  private List<SipNotificationProfile> getSipProfiles(GatewayContext context) {
    //find profile details
    AlarmNotificationContext notificationContext = context.getModuleServicesManager()
        .getService(AlarmNotificationContext.class);

    if (notificationContext != null) {
      return notificationContext.getAlarmNotificationManager().getProfileNames().stream()
          .map(name -> notificationContext.getAlarmNotificationManager().getProfile(name))
          .filter(profile -> profile != null && profile instanceof SipNotificationProfile)
          .map(profile -> (SipNotificationProfile) profile)
          .collect(Collectors.toList());
    }

    return Collections.emptyList();
  }

  private JSONObject toJson(CallInfo current) throws JSONException {

    JSONObject json = new JSONObject();

    json.put("contact", current.getUser() == null ? "Unknown" : current.getUser().getPath().getLastPathComponent());
    json.put("number", current.getNumber());

    // No start time means the call is still waiting, so duration reports the wait; otherwise it
    // reports the time elapsed since the epoch-millisecond start.
    if (current.getStartTime() == null) {
      json.put("starttime", "Waiting to call...");
      json.put("duration", FormatUtil.formatDuration(current.getWaitTimeMS()));
    } else {
      json.put("starttime", SimpleDateFormat.getDateTimeInstance().format(new Date(current.getStartTime())));
      json.put("duration", FormatUtil.formatDurationSince(current.getStartTime()));
    }

    json.put("state", current.getState().toString());
    json.put("desc", current.getJobDescription());

    return json;
  }

  private JSONObject toJson(SipNotificationProfile profile) throws JSONException {
    JSONObject json = new JSONObject();

    json.put("name", profile.getName());
    json.put("status", new JSONObject()
        .put("label", profile.getStatus().getState().name())
        .put("message", profile.getStatus().getMessage()));

    // The calls object is attached before it is filled; the later puts still appear because the
    // parent holds this same object.
    JSONObject calls = new JSONObject();
    json.put("calls", calls);

    CallManager callManager = profile.getCallManager();
    // The "current" key is written only when a call is in progress, while "queue" is always
    // written, as an empty array when there is no call manager.
    CallInfo current = callManager == null ? null : callManager.getCurrentCallDetails();
    if (current != null) {
      calls.put("current", toJson(current));
    }

    JSONArray queue = new JSONArray();
    for (CallInfo info : callManager == null ? Collections.<CallInfo>emptyList() : callManager.getOutstandingQueue()) {
      queue.put(toJson(info));
    }
    calls.put("queue", queue);

    return json;
  }
}
