<html>
<head><title>Onyx object {OBJECT_NAME}</title></head>
<body>
<h1>Object {OBJECT_NAME} ({OBJECT_CLASSNAME})</h1>
<p>Context: <a href="http://{CONTEXT_URL}">http://{CONTEXT_URL}</a></p>
<h2>Methods</h2>
<table width="100%">
{METHOD_CALLS}
</table>
<h2>Java client</h2>
<pre>
package com.vallezo.service;

public interface {OBJECT_CLASSNAME} {
{METHODS_SIGNATURES}}

{OBJECT_CLASSNAME} {OBJECT_JAVANAME} = ({OBJECT_CLASSNAME}) context.lookup("{OBJECT_NAME}");
</pre>
<h2>PHP client</h2>
<pre>
&lt;?php
class {OBJECT_CLASSNAME} {
   var $context_url = 'http://{CONTEXT_URL}';

{PHP_METHODS_LIST}}
?&gt;
</pre>
<h2>Logins</h2>
<table width="100%">
{LOGINS_ACCESS}
</table>
</body>
</html>
