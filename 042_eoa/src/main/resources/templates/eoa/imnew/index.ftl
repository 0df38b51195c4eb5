<!DOCTYPE html>
<html lang="zh">
<head>
<meta charset="UTF-8">
<title>即时聊天</title>
<style>
  body { font-family: sans-serif; margin: 0; display: flex; height: 100vh; }
  #sessions { width: 240px; border-right: 1px solid #ddd; overflow-y: auto; margin: 0; padding: 0; list-style: none; }
  #sessions li { padding: 10px; cursor: pointer; border-bottom: 1px solid #eee; }
  #sessions li.active { background: #e6f7ff; }
  #chat { flex: 1; display: flex; flex-direction: column; }
  #messages { flex: 1; overflow-y: auto; padding: 10px; }
  #messages p.mine { text-align: right; }
  form { display: flex; border-top: 1px solid #ddd; }
  form input { flex: 1; padding: 10px; border: 0; }
</style>
</head>
<body>
<ul id="sessions"></ul>
<div id="chat">
  <div id="messages"></div>
  <form id="send"><input id="text" autocomplete="off" placeholder="输入消息"><button>发送</button></form>
</div>
<script>
  var baseURL = "${baseURL!?js_string}", token = "${token!?js_string}", userId = "${userId!?js_string}", messageId = "${messageId!?js_string}", tenantId = "${tenantId!?js_string}";
  var headers = { "X-Access-Token": token, "X-Tenant-Id": tenantId, "Content-Type": "application/json" };
  var current = null;

  function api(path, body) {
    return fetch(baseURL + "/eoa/im/newApi/" + path, body ? { method: "POST", headers: headers, body: JSON.stringify(body) } : { headers: headers })
      .then(function (r) { return r.json(); });
  }
  function show(msg) {
    var p = document.createElement("p");
    p.className = msg.msgFrom === userId ? "mine" : "";
    p.textContent = (msg.fromUserName || msg.msgFrom) + ": " + msg.msgData;
    document.getElementById("messages").appendChild(p);
  }
  function openSession(session, li) {
    current = session;
    document.querySelectorAll("#sessions li").forEach(function (e) { e.classList.remove("active"); });
    li.classList.add("active");
    document.getElementById("messages").innerHTML = "";
    api("records?type=" + session.type + "&msgTo=" + encodeURIComponent(session.msgTo) + "&pageSize=50").then(function (res) {
      res.result.records.reverse().forEach(show);
    });
  }
  api("getChatList").then(function (res) {
    (res.result.logVoList || []).forEach(function (s) {
      var li = document.createElement("li");
      li.textContent = (s.fromUserName || s.msgTo) + (s.unreadNum ? " (" + s.unreadNum + ")" : "");
      li.onclick = function () { openSession(s, li); };
      document.getElementById("sessions").appendChild(li);
    });
  });
  document.getElementById("send").onsubmit = function (e) {
    e.preventDefault();
    var text = document.getElementById("text");
    if (current && text.value) {
      api("sendMessage", { type: current.type, msgTo: current.msgTo, msgData: text.value });
      text.value = "";
    }
  };
  var socket = new WebSocket(baseURL.replace(/^http/, "ws") + "/eoaNewChatSocket/" + userId + "/" + messageId);
  socket.onmessage = function (e) {
    var event = JSON.parse(e.data);
    var d = event.data;
    if (event.event === "event_chat_talk" && current && (d.msgTo === current.msgTo || (current.type === "friend" && d.msgFrom === current.msgTo))) {
      show(d);
    }
  };
  setInterval(function () { if (socket.readyState === 1) { socket.send("ping"); } }, 30000);
</script>
</body>
</html>
