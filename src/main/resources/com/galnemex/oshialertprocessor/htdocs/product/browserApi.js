// Shared by the product pages: opens /BrowserApi, sends requests and shows each answer.
let browserApi = null;

function openBrowserApi(requests) {
  browserApi = new WebSocket((location.protocol === 'https:' ? 'wss://' : 'ws://') + location.host + '/BrowserApi');
  browserApi.onopen = () => requests.forEach(sendToBrowserApi);
  browserApi.onmessage = event => {
    const pre = document.createElement('pre');
    pre.textContent = JSON.stringify(JSON.parse(event.data), null, 2);
    document.getElementById('answers').prepend(pre);
  };
  browserApi.onclose = () => document.getElementById('answers').prepend('Connection closed. ');
}

function sendToBrowserApi(request) {
  browserApi.send(JSON.stringify(request));
}

function inputValue(id) {
  return document.getElementById(id).value;
}
