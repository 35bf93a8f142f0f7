// Injected by the app (WebViewFragment) into the club's pages. It shows the coins that this app
// install holds, read from the app's JavaScript bridge (INTERFACE.getCoinsJson, the CreditsModel
// JSON), in an element with id "anonymous-coins", added at the top of the page if the page has none.
(function () {
    if (typeof INTERFACE === 'undefined' || !document.body) return;
    var coins = JSON.parse(INTERFACE.getCoinsJson() || 'null');
    if (!coins) return;
    var box = document.getElementById('anonymous-coins');
    if (!box) {
        box = document.createElement('p');
        box.id = 'anonymous-coins';
        box.style.cssText = 'margin:0;padding:8px;background:#1B3C87;color:#FFFFFF;font-family:sans-serif';
        document.body.insertBefore(box, document.body.firstChild);
    }
    var amount = function (value) { return (value || 0).toFixed(2); };
    box.textContent = 'Your coins in the app: ' + amount(coins.MoneyConfirmed) + ' confirmed, '
        + amount(coins.MoneyPending) + ' pending.';
})();
