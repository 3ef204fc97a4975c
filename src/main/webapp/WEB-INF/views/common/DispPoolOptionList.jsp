<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Pool options</title></head>
<body>
<table>
    <tr><th>key</th><th>value</th></tr>
<%
    String[][] optionArr = (String[][]) request.getAttribute("optionArr");
    for (int i = 0; i < optionArr[0].length; i++) {
%>
    <tr><td><%= optionArr[0][i] %></td><td><%= optionArr[1][i] %></td></tr>
<%
    }
%>
</table>
</body>
</html>
