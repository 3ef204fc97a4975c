<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>${cName}</title></head>
<body>
<h3>${cName}</h3>
<p>name: ${name}, searchable: ${searchable}, pagingFlag: ${pagingFlag}, perPageRowNum: ${perPageRowNum}, templateJsVar: ${templateJsVar}</p>
<form action="SearchSqlOption.ajax" method="get">
    <input type="hidden" name="sqlOptName" value="${name}"/>
    <input type="submit" value="Search"/>
</form>
</body>
</html>
