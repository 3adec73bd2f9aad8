/*
 * Gateway status panel showing, for each SIP notification profile, the call in progress and the
 * queue of calls waiting. The outer StatusPanel lists the profiles from getProfiles, and each
 * profile is drawn by a ProfileDisplayFragment holding a CallStateFragment and a
 * CallQueueFragment. Those fragments keep only the profile name and look the profile up again
 * through getProfile each time their model loads, so a render shows the call manager's state at
 * that moment. Each fragment pairs a ListView with an "empty" marker that is visible only while
 * the list has no rows.
 */
package com.garvozo.alarming.notification.sip.web;

import com.garvozo.alarming.notification.sip.call.CallInfo;
import com.garvozo.alarming.notification.sip.profile.SipNotificationProfile;
import com.garvozo.ignition.alarming.AlarmNotificationContext;
import com.garvozo.ignition.alarming.notification.AlarmNotificationProfile;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.StatusPanel;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.LoadableDetachableModel;

public class CallQueueStatus extends Panel {
    public CallQueueStatus(String id) {
        super(id);

        // The detachable model reloads the profile list on each request and drops it afterwards,
        // so profiles that are added or removed show up on the next render.
        add(new StatusPanel<SipNotificationProfile>("voiceprofiles"
                ,"sip.Status.Web.CallQueue.Title"
                ,new LoadableDetachableModel<List<SipNotificationProfile>>() {
            @Override
            protected List<SipNotificationProfile> load() {
                return getProfiles();
            }
        }) {
            @Override
            protected Component newItemComponent(String id, SipNotificationProfile modelObject) {
                return new ProfileDisplayFragment(id, modelObject.getName());
            }
        });
    }

    /**
     * Walks every profile name known to the alarm notification manager and keeps only those that
     * resolve to a SipNotificationProfile. Missing profiles are skipped, and an absent
     * notification service gives an empty list.
     */
    protected List<SipNotificationProfile> getProfiles() {
        GatewayContext gtx = ((IgnitionWebApp)Application.get()).getContext();
        AlarmNotificationContext atx = gtx.getModuleServicesManager().getService(AlarmNotificationContext.class);

        List<SipNotificationProfile> ret = new ArrayList<>();
        if (atx != null) {
            for (String pName : atx.getAlarmNotificationManager().getProfileNames()) {
                AlarmNotificationProfile p = atx.getAlarmNotificationManager().getProfile(pName);
                if (p != null && p instanceof SipNotificationProfile) {
                    ret.add((SipNotificationProfile)p);
                }
            }
        }

        return ret;
    }

    /**
     * Returns null when the notification service is absent; the list models below treat a null
     * profile as having no calls.
     */
    protected SipNotificationProfile getProfile(String name) {
        GatewayContext gtx = ((IgnitionWebApp)Application.get()).getContext();
        AlarmNotificationContext atx = gtx.getModuleServicesManager().getService(AlarmNotificationContext.class);

        return atx == null ? null : (SipNotificationProfile)atx.getAlarmNotificationManager().getProfile(name);
    }

    protected class ProfileDisplayFragment extends Fragment {
        public ProfileDisplayFragment(String id,String profile) {
            // The third argument names this panel as the owner of the "profileDisplay" fragment
            // markup; the other fragments find their markup the same way.
            super(id, "profileDisplay", CallQueueStatus.this);

            add(new CallStateFragment("currentCallStatus",profile));
            add(new CallQueueFragment("queueStatus",profile));
        }
    }

    protected class CallQueueFragment extends Fragment {
        public CallQueueFragment(String id, String profileName) {
            super(id, "callQueue", CallQueueStatus.this);
            setOutputMarkupId(true);

            WebMarkupContainer container = new WebMarkupContainer("job-container");
            container.setOutputMarkupId(true);

            // Each load asks the profile's call manager for its outstanding queue; a missing
            // profile or call manager yields an empty list, so the view renders no rows.
            ListView<CallInfo> view = new ListView<CallInfo>("jobs", new LoadableDetachableModel<List<CallInfo>>() {
                @Override
                protected List<CallInfo> load() {
                    SipNotificationProfile p = getProfile(profileName);
                    return p == null || p.getCallManager() == null ? new ArrayList<>() : p.getCallManager().getOutstandingQueue();
                }
            }) {
                @Override
                protected void populateItem(ListItem<CallInfo> cnt) {
                    CallInfo job = cnt.getModelObject();

                    // ListItem indexes start at zero, so the first queued job is shown with
                    // position 0.
                    cnt.add(new Label("pos", TypeUtilities.toString(cnt.getIndex())));
                    // A job with no user shows "Unknown"; otherwise only the last component of the
                    // user's path is shown.
                    cnt.add(new Label("contact", job.getUser() == null ? "Unknown" : job.getUser().getPath().getLastPathComponent()));
                    cnt.add(new Label("phone", job.getNumber()));
                    cnt.add(new Label("desc", job.getJobDescription()));
                }
            };
            container.add(view);

            // Visibility is checked at render time against the list the view has just loaded, so
            // the marker appears exactly when the queue is empty.
            WebMarkupContainer empty = new WebMarkupContainer("empty") {
                @Override
                public boolean isVisible() {
                    return view.getList().isEmpty();
                }
            };
            // The placeholder tag keeps a markup element in the page even while the marker is
            // hidden, which Wicket needs in order to reveal it through an Ajax update.
            empty.setOutputMarkupId(true); empty.setOutputMarkupPlaceholderTag(true);
            container.add(empty);

            add(container);
        }
    }

    protected class CallStateFragment extends Fragment {
        public CallStateFragment(String id, String profileName) {
            super(id, "currentCall", CallQueueStatus.this);
            setOutputMarkupId(true);

            WebMarkupContainer container = new WebMarkupContainer("call-container");
            container.setOutputMarkupId(true);

            ListView<CallInfo> view = new ListView<CallInfo>("call", new LoadableDetachableModel<List<CallInfo>>() {
                @Override
                protected List<CallInfo> load() {
                    SipNotificationProfile p = getProfile(profileName);
                    CallInfo cd = p == null || p.getCallManager() == null ? null : p.getCallManager().getCurrentCallDetails();
                    // Wrapping the single current call in a list lets the same
                    // ListView-plus-empty-marker pattern show either zero rows or one.
                    return cd == null ? new ArrayList<>() : Arrays.asList(cd);
                }
            }) {
                @Override
                protected void populateItem(ListItem<CallInfo> cnt) {
                    CallInfo call = cnt.getModelObject();

                    cnt.add(new Label("contact", call.getUser() == null ? "Unknown" : call.getUser().getPath().getLastPathComponent()));
                    cnt.add(new Label("number", call.getNumber()));

                    // A null start time means the call has not been placed yet, so the duration
                    // column shows how long the call has waited instead of how long it has run.
                    if (call.getStartTime() == null) {
                        cnt.add(new Label("starttime", "Waiting to call..."));
                        cnt.add(new Label("duration", FormatUtil.formatDuration(call.getWaitTimeMS())));
                    }
                    else {
                        // The start time is taken as epoch milliseconds and formatted in the JVM's
                        // default date-time style and locale.
                        cnt.add(new Label("starttime", SimpleDateFormat.getDateTimeInstance().format(new Date(call.getStartTime().longValue()))));
                        cnt.add(new Label("duration", FormatUtil.formatDurationSince(call.getStartTime())));
                    }
                    cnt.add(new Label("state", call.getState().toString()));
                    cnt.add(new Label("desc", call.getJobDescription()));
                }
            };
            container.add(view);

            WebMarkupContainer empty = new WebMarkupContainer("empty") {
                @Override
                public boolean isVisible() {
                    return view.getList().isEmpty();
                }
            };
            empty.setOutputMarkupId(true); empty.setOutputMarkupPlaceholderTag(true);
            container.add(empty);

            add(container);
        }
    }
}
