<#-- Chat BI page: hands the server's settings to the page's scripts under /jimu/chat2bi/. -->
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Chat BI</title>
<script>
window.CHAT2BI = {
  base: "${base?js_string}", baseUrl: "${baseUrl?js_string}", token: "${token?js_string}",
  tenantId: "${tenantId?js_string}", username: "${(username!'')?js_string}", saasMode: "${(saasMode!'')?js_string}",
  entry: "${entry?js_string}", entryId: "${entryId?js_string}", entryAssistantId: "${entryAssistantId?js_string}",
  canConfig: ${canConfig?c}, canDashTransfer: ${canDashTransfer?c}, canPermEdit: ${canPermEdit?c},
  canEditAllAssistants: ${canEditAllAssistants?c}, uploadAllUsers: ${(uploadAllUsers!false)?c},
  shareTryUrl: "${shareTryUrl?js_string}", chartTypes: ${chartTypes}
};
</script>
</head>
<body><div id="chat2bi-app"></div></body>
</html>
