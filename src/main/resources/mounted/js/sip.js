/*
 * Voice notification status tab: renders every voice profile (status, current call, call queue) into the
 * element with id "sip", from the route /data/sip/status/profiles, polled while the page is open.
 * Plain JavaScript, no build step.
 */
(function () {
    "use strict";

    var PROFILES_URL = "/data/sip/status/profiles";
    var VOICES_URL = "/data/sip/status/voices";
    var POLL_MS = 2000;

    /** h("td", {className: "x"}, "text", childNode, ...) -> a DOM element. */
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

    function table(headers, rows) {
        return h("table", {className: "status"},
            h.apply(null, ["tr", {}].concat(headers.map(function (t) { return h("th", {}, t); }))),
            h.apply(null, ["tbody", {}].concat(rows.map(function (cells) {
                return h.apply(null, ["tr", {}].concat(cells.map(function (c) { return h("td", {}, c); })));
            }))));
    }

    function renderProfile(profile) {
        var status = profile.status || {};
        var calls = profile.calls || {};
        var current = calls.current;
        var queue = calls.queue || [];
        return h("section", {className: "sip-profile"},
            h("h3", {}, profile.name, " ",
                h("span", {className: "badge " + String(status.label).toLowerCase()}, status.label)),
            status.message ? h("p", {className: "message"}, status.message) : null,
            h("h4", {}, "Current Call"),
            current
                ? table(["Contact", "Number", "Start Time", "Duration", "State", "Description"],
                    [[current.contact, current.number, current.starttime, current.duration, current.state, current.desc]])
                : h("p", {className: "empty"}, "No call in progress."),
            h("h4", {}, "Call Queue (" + queue.length + ")"),
            queue.length
                ? table(["#", "Contact", "Number", "Wait Time", "Description"], queue.map(function (c, i) {
                    return [i + 1, c.contact, c.number, c.duration, c.desc];
                }))
                : h("p", {className: "empty"}, "The queue is empty."));
    }

    function start(root) {
        var voicesLine = h("p", {className: "voices"});
        var content = h("div", {}, h("p", {}, "Loading..."));
        var updated = h("p", {className: "updated"});
        root.replaceChildren(voicesLine, content, updated);

        fetch(VOICES_URL).then(function (r) { return r.json(); }).then(function (json) {
            var names = (json.voices || []).map(function (v) { return v.name + (v.locale ? " (" + v.locale + ")" : ""); });
            voicesLine.replaceChildren("Text-to-speech voices: " + (names.length ? names.join(", ") : "none"));
        }).catch(function () { voicesLine.replaceChildren(); });

        function poll() {
            fetch(PROFILES_URL, {cache: "no-store"}).then(function (r) {
                if (!r.ok) throw new Error("HTTP " + r.status);
                return r.json();
            }).then(function (json) {
                var profiles = json.profiles || [];
                content.replaceChildren.apply(content, profiles.length ? profiles.map(renderProfile)
                    : [h("p", {className: "empty"}, "There are no voice notification profiles.")]);
                updated.replaceChildren("Updated " + new Date().toLocaleTimeString());
            }).catch(function (e) {
                updated.replaceChildren("Could not load the status: " + e.message);
            }).then(function () {
                setTimeout(poll, POLL_MS);
            });
        }
        poll();
    }

    function init() {
        var root = document.getElementById("sip");
        if (root) start(root);
    }

    if (document.readyState === "loading") {
        document.addEventListener("DOMContentLoaded", init);
    } else {
        init();
    }
})();
