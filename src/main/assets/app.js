// The page of the app: the followed stocks, the market replies and the news feed. Every call goes
// to the Android bridge, and every reply comes back through window.onNative.
var $ = function (id) { return document.getElementById(id); };
var view = 'home';
var CODE = /^[A-Z][A-Z0-9]{1,7}$/;

function readList() {
  try {
    var list = JSON.parse(localStorage.getItem('takip') || '[]');
    return Array.isArray(list) ? list : [];
  } catch (e) { return []; }
}

function setList(list) {
  localStorage.setItem('takip', JSON.stringify(list));
  showList();
  Android.feed(JSON.stringify(list), false);
}

function showList() {
  $('chosen').innerHTML = '';
  readList().forEach(function (stock, i) {
    var option = document.createElement('option');
    option.value = i;
    option.textContent = stock.code + ' · ' + stock.name;
    $('chosen').appendChild(option);
  });
}

function chosen() {
  var stock = readList()[$('chosen').value];
  if (!stock) show('Önce bir hisse seç.', false);
  return stock;
}

function show(text, ok) {
  $('message').textContent = text;
  $('message').className = ok ? '' : 'fail';
}

function go(name) {
  view = name;
  $('home').hidden = name !== 'home';
  $('newsView').hidden = name !== 'news';
}

window.goBack = function () {
  if (view === 'home') return false;
  go('home');
  return true;
};

function showFeed(feed) {
  $('updated').textContent = feed.updated ? 'Güncellendi: ' + feed.updated : '';
  $('feedError').textContent = feed.error || '';
  $('notifications').checked = !!feed.notifications;
  $('rows').innerHTML = '';
  (feed.rows || []).forEach(function (row) {
    var item = document.createElement('li');
    item.textContent = row.code + ' · ' + row.kind + ' · ' + row.effect + ' — ' + row.title;
    var about = document.createElement('small');
    about.textContent = ' ' + row.publisher + ', ' + new Date(row.time).toLocaleString('tr-TR');
    item.appendChild(about);
    item.onclick = function () { Android.openSource(row.url); };
    $('rows').appendChild(item);
  });
}

window.onNative = function (action, code, ok, payload) {
  if (!ok) {
    if (action === 'feed-notifications') $('notifications').checked = false;
    show(payload || 'İşlem tamamlanamadı.', false);
  } else if (action === 'feed') {
    showFeed(JSON.parse(payload));
  } else if (action === 'feed-notifications') {
    $('notifications').checked = true;
    show(payload, true);
  } else if (action === 'backup-load') {
    try {
      var list = JSON.parse(payload);
      if (!Array.isArray(list) || !list.every(function (s) { return s && typeof s.code === 'string'; })) throw 0;
      setList(list);
      show('Yedek yüklendi: ' + list.length + ' hisse.', true);
    } catch (e) { show('Yedek dosyası geçerli bir liste değil.', false); }
  } else if (action === 'speech') {
    var words = (JSON.parse(payload)[0] || '').toUpperCase().split(/\s+/);
    var found = words.filter(function (w) { return CODE.test(w); })[0];
    if (found) $('code').value = found;
    show(found ? 'Sesli giriş: ' + found : 'Sesli girişte bir hisse kodu bulunamadı.', !!found);
  } else if (action === 'backup-save' || action === 'message') {
    show(payload, true);
  } else {
    var text = payload.charAt(0) === '<'
      ? new DOMParser().parseFromString(payload.replace(/></g, '> <'), 'text/html').body.textContent : payload;
    text = text.replace(/\s+/g, ' ').trim();
    show(action + ' ' + code + ': ' + (text.length > 1500 ? text.slice(0, 1500) + '…' : text), true);
  }
};

$('add').onclick = function () {
  var code = $('code').value.trim().toUpperCase();
  if (!CODE.test(code)) return show('Geçersiz hisse kodu.', false);
  var list = readList().filter(function (s) { return s.code !== code; });
  list.push({ code: code, name: $('name').value.trim(), kap: $('kap').value.trim() });
  setList(list);
};
$('remove').onclick = function () {
  var stock = chosen();
  if (stock) setList(readList().filter(function (s) { return s.code !== stock.code; }));
};
$('quotes').onclick = function () { var s = chosen(); if (s) Android.quotes(s.code); };
$('quarterly').onclick = function () { var s = chosen(); if (s) Android.quarterly(s.code); };
$('company').onclick = function () { var s = chosen(); if (s) Android.company(s.code, s.kap || ''); };
$('directory').onclick = function () { Android.directory(); };
$('compare').onclick = function () { Android.benchmark($('benchmark').value); };
$('save').onclick = function () { Android.saveBackup(JSON.stringify(readList())); };
$('load').onclick = function () { Android.loadBackup(); };
$('speech').onclick = function () { Android.speech(); };
$('news').onclick = function () { go('news'); };
$('home-button').onclick = function () { go('home'); };
$('refresh').onclick = function () { Android.feed(JSON.stringify(readList()), true); };
$('notifications').onchange = function () {
  Android.feedNotifications($('notifications').checked, JSON.stringify(readList()));
};
showList();
