// Adds two buttons that switch between the user panel and the admin panel. A second run adds
// nothing, because the bar's id is already on the page.
(function () {
  if (document.getElementById('oblerel-panel-switch')) return;
  var bar = document.createElement('div');
  bar.id = 'oblerel-panel-switch';
  bar.dir = 'rtl';
  bar.style.cssText = 'position:fixed;bottom:12px;right:12px;z-index:2147483647;display:flex;gap:8px;direction:rtl;';
  [['/panel/', 'پنل کاربری'], ['/admin/', 'پنل مدیریت']].forEach(function (item) {
    var current = location.pathname.indexOf(item[0].slice(0, -1)) === 0;
    var button = document.createElement('button');
    button.type = 'button';
    button.textContent = item[1];
    button.setAttribute('data-href', item[0]);
    if (current) button.setAttribute('aria-current', 'page');
    button.style.cssText = 'padding:8px 14px;border-radius:18px;border:1px solid #1E7A86;font:inherit;' +
      (current ? 'background:#1E7A86;color:#FFFFFF;font-weight:bold;' : 'background:#FFFFFF;color:#1E7A86;');
    button.onclick = function () { location.href = item[0]; };
    bar.appendChild(button);
  });
  document.body.appendChild(bar);
})();
