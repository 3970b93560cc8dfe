<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- The mini calendar widget (IFRAME), copied into the web site by SetupPublicView: the program's mini
     calendar (jsonp/ViewMini.html), whose arrows show another month and whose event days open the day view.
     Parameters: DisplayBy (0 calendar, 1 resource, 2 resource type, 3 event type, 4 location), DisplayID. --%>
<%
	String[] keys = { "calendar_id", "resource_id", "resource_type_id", "item_type_id", "location_id" };
	String by = request.getParameter("DisplayBy"), id = request.getParameter("DisplayID");
	String criteria = by != null && by.matches("[0-4]") && id != null && id.matches("\\d+")
			? keys[Integer.parseInt(by)] + "=" + id : "";
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Calendar</title>
<link rel="stylesheet" type="text/css" href="style.css">
<script type="text/javascript">
function showCalendar(result) {
	document.getElementById("calendar").innerHTML = result.data;
}
function navigateCalendar(julian) {
	var script = document.createElement("script");
	script.src = "jsonp/ViewMini.html?callback=showCalendar&start=" + julian + "&<%= criteria %>";
	document.body.appendChild(script);
}
function navigateDay(julian) {
	window.open("ViewDay.html?start=" + julian + "&<%= criteria %>", "_blank");
}
</script>
</head>
<body>
<div id="calendar"></div>
<script type="text/javascript" src="jsonp/ViewMini.html?callback=showCalendar&amp;<%= criteria %>"></script>
</body>
</html>
