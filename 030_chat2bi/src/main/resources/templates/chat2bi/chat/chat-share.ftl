<#-- Chat BI conversation page: hands the server's settings to the page's scripts. -->
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Chat BI</title>
<script>
window.CHAT2BI = {
  base: "${base?js_string}", baseUrl: "${baseUrl?js_string}", token: "${token?js_string}",
  tenantId: "${tenantId?js_string}", username: "${(username!'')?js_string}",
  conversationId: "${conversationId?js_string}", assistantId: "${assistantId?js_string}",
  canDashTransfer: ${canDashTransfer?c}, chartTypes: ${chartTypes}
};
</script>
</head>
<body><div id="chat2bi-chat"></div></body>
</html>
