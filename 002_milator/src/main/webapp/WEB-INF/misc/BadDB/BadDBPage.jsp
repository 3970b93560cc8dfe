<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<%-- Shown for every address while baddb.xml is the web.xml (see baddb.xml). --%>
<html>
<head><title>connectDaily - Database Upgrade Required</title></head>
<body>
<h1>connectDaily: Database Upgrade Required</h1>
<p>The connectDaily database could not be read, or it is not at the version this release of
connectDaily needs (5.0.0). Run the schema upgrade for your database, check
WEB-INF/configuration.properties, then restore the web.xml of this release and restart the calendar.</p>
</body>
</html>
