<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>{{title}} {{version}}</title>
</head>
<body style="margin:0">
<object type="application/x-shockwave-flash" data="{{application}}.swf" width="100%" height="100%">
  <param name="movie" value="{{application}}.swf"/>
  <param name="flashVars" value="{{flashVars}}"/>
  <param name="allowScriptAccess" value="sameDomain"/>
</object>
</body>
</html>
