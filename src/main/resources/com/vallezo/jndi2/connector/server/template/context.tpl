<html>
<head><title>Onyx context {CONTEXT_URL}</title></head>
<body>
<h1>Context {CONTEXT_URL}</h1>
<p><a href="{PARENT_CONTEXT_URL}">{PARENT_CONTEXT_URL}</a></p>
<h2>Objects</h2>
<table width="100%">
<tr><th align="left">Name</th><th align="left">Class</th><th align="left">Link</th></tr>
{OBJECT_LIST}
</table>
<h2>Logins</h2>
<table width="100%">
{LOGINS_ACCESS}
</table>
</body>
</html>
