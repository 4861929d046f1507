// The page side of the app's bridge: window.app.call / mark / fullscreen, and the app's events.
(function () {
  if (window.app) return;
  var nextId = 1;
  var waiting = {};
  var port = null;
  var queued = [];

  function wait(id, resolve, reject) {
    waiting[id] = { resolve: resolve, reject: reject };
  }

  // "id\nvalue": settles the promise that waits on id.
  function settle(text, ok) {
    var sep = text.indexOf("\n");
    var id = sep < 0 ? text : text.substring(0, sep);
    var entry = waiting[id];
    if (!entry) return;
    delete waiting[id];
    if (ok) entry.resolve(text.substring(sep + 1));
    else entry.reject(new Error(text.substring(sep + 1)));
  }

  window.app = {
    call: function (name) {
      var id = String(nextId++);
      return new Promise(function (resolve, reject) {
        wait(id, resolve, reject);
        window.Native.call(id, name);
      });
    },
    mark: function (request) {
      var id = String(nextId++);
      return new Promise(function (resolve, reject) {
        wait(id, resolve, reject);
        if (port) port.postMessage(id + "\n" + request);
        else queued.push(id + "\n" + request);
      });
    },
    fullscreen: function (on) {
      window.Native.post(on ? "fullscreen" : "windowed");
    },
    // Called by the app.
    result: function (text) { settle(text, true); },
    error: function (text) { settle(text, false); },
    event: function (name) {
      document.dispatchEvent(new Event("app" + name));
    }
  };

  // The app hands over the mark port once the page has loaded.
  window.addEventListener("message", function (e) {
    if (e.data !== "mark" || !e.ports || !e.ports[0]) return;
    port = e.ports[0];
    port.onmessage = function (m) { settle(m.data, true); };
    while (queued.length) port.postMessage(queued.shift());
  });
})();
