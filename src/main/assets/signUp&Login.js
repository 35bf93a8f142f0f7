// Injected by the app (WebViewFragment, ClubWebViewFragment) into the club's sign-in and sign-up
// pages (/Auth/). Each form on the page also sends the app's OAuth token and tracking id, which it
// reads from the app's JavaScript bridge (INTERFACE), so the web sign-in is tied to this app install.
(function () {
    if (typeof INTERFACE === 'undefined') return;
    var values = {AppToken: INTERFACE.getOAuthToken(), TrackingId: INTERFACE.getTrackingId()};
    var forms = document.getElementsByTagName('form');
    for (var i = 0; i < forms.length; i++) {
        for (var name in values) {
            if (!values[name] || forms[i].elements[name]) continue;
            var input = document.createElement('input');
            input.type = 'hidden';
            input.name = name;
            input.value = values[name];
            forms[i].appendChild(input);
        }
    }
})();
