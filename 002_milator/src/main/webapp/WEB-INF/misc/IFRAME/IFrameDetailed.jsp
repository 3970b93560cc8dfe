<%-- The detailed list widget (IFRAME), copied into the web site by SetupPublicView: the program's list view
     as the public sees it. Parameters: the key field of what to show and its id (calendar_id=1,
     item_type_id=2...), dayspan (7: this week). --%>
<jsp:forward page="ViewList.html"/>
