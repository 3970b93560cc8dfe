<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%-- The simple list widget (IFRAME), copied into the web site by SetupPublicView: the next events from the
     program's JSON feed (jsonp/<key field>/<id>.js), each linked to its details.
     Parameters: the key field of what to show and its id (calendar_id=1, item_type_id=2...), dayspan,
     max_events (12 when not given). --%>
<%
	String feed = "jsonp/x.js";
	for (String key : new String[] { "calendar_id", "resource_id", "resource_type_id", "item_type_id", "location_id" }) {
		String id = request.getParameter(key);
		if (id != null && id.matches("\\d+"))
			feed = "jsonp/" + key + "/" + id + ".js";
	}
	String dayspan = request.getParameter("dayspan"), max = request.getParameter("max_events");
	feed += "?callback=showList&amp;dayspan=" + (dayspan != null && dayspan.matches("\\d+") ? dayspan : "7")
			+ "&amp;maxcount=" + (max != null && max.matches("\\d+") ? max : "12");
%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Calendar</title>
<link rel="stylesheet" type="text/css" href="style.css">
<script type="text/javascript">
function showList(result) {
	var list = document.getElementById("list");
	for (var i = 0; i < result.items.length; i++) {
		var item = document.createElement("li"), link = document.createElement("a");
		link.href = "ViewItem.html?cal_item_id=" + result.items[i].cal_item_id;
		link.target = "_blank";
		link.appendChild(document.createTextNode(result.items[i].description));
		item.appendChild(document.createTextNode(result.items[i].occurrenceStartDate + " "));
		item.appendChild(link);
		list.appendChild(item);
	}
}
</script>
</head>
<body>
<ul id="list"></ul>
<script type="text/javascript" src="<%= feed %>"></script>
</body>
</html>
