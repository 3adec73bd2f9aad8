/*
 * Module "com.garvozo.phone-notification", component VoiceNotificationDetails: the details of one voice
 * notification profile (status, current call, call queue) from /data/sip/status/profile/<name>, polled while shown.
 * Plain JavaScript, no build step. The gateway page mounts a component with
 *   window.gatewayModules["com.garvozo.phone-notification"].VoiceNotificationDetails(element, {name: profileName})
 * and calls the function it returns to unmount it.
 */
(function () {
    "use strict";

    var MODULE_ID = "com.garvozo.phone-notification";
    var POLL_MS = 2000;

    function h(tag, attrs) {
        var el = document.createElement(tag);
        Object.keys(attrs || {}).forEach(function (k) { el[k] = attrs[k]; });
        for (var i = 2; i < arguments.length; i++) {
            var child = arguments[i];
            if (child === null || child === undefined) continue;
            el.appendChild(typeof child === "object" ? child : document.createTextNode(String(child)));
        }
        return el;
    }

    function field(label, value) {
        return h("div", {className: "field"}, h("dt", {}, label), h("dd", {}, value === undefined ? "" : value));
    }

    function callFields(call) {
        return h("dl", {className: "details"},
            field("Contact", call.contact), field("Number", call.number), field("Start Time", call.starttime),
            field("Duration", call.duration), field("State", call.state), field("Description", call.desc));
    }

    function renderDetails(details) {
        var status = details.status || {};
        var calls = details.calls || {};
        var queue = calls.queue || [];
        return h("div", {className: "voice-notification-details"},
            h("dl", {className: "details"},
                field("Profile", details.name),
                field("Status", h("span", {className: "badge " + String(status.label).toLowerCase()}, status.label)),
                status.message ? field("Message", status.message) : null),
            h("h4", {}, "Current Call"),
            calls.current ? callFields(calls.current) : h("p", {className: "empty"}, "No call in progress."),
            h("h4", {}, "Call Queue (" + queue.length + ")"),
            queue.length
                ? h.apply(null, ["ol", {className: "queue"}].concat(queue.map(function (c) {
                    return h("li", {}, c.contact + " (" + c.number + "), wait time " + c.duration + ": " + c.desc);
                })))
                : h("p", {className: "empty"}, "The queue is empty."));
    }

    function VoiceNotificationDetails(element, props) {
        var name = props && props.name;
        var content = h("div", {}, h("p", {}, "Loading..."));
        var updated = h("p", {className: "updated"});
        element.replaceChildren(h("h3", {}, "Voice Notification: " + name), content, updated);
        var timer = null;
        var stopped = false;

        function poll() {
            fetch("/data/sip/status/profile/" + encodeURIComponent(name), {cache: "no-store"}).then(function (r) {
                if (!r.ok) throw new Error("HTTP " + r.status);
                return r.json();
            }).then(function (json) {
                content.replaceChildren(json.profileDetails ? renderDetails(json.profileDetails)
                    : h("p", {className: "empty"}, "No voice notification profile named \"" + name + "\" is running."));
                updated.replaceChildren("Updated " + new Date().toLocaleTimeString());
            }).catch(function (e) {
                updated.replaceChildren("Could not load the details: " + e.message);
            }).then(function () {
                if (!stopped) timer = setTimeout(poll, POLL_MS);
            });
        }
        poll();

        return function unmount() {
            stopped = true;
            clearTimeout(timer);
            element.replaceChildren();
        };
    }

    var modules = window.gatewayModules = window.gatewayModules || {};
    modules[MODULE_ID] = {VoiceNotificationDetails: VoiceNotificationDetails};
})();
