<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Standard math formula</title></head>
<body>
<h3>Standard math formula</h3>
</body>
</html>
