/*
 * popWindows.js - the pop-up windows the pages open: event details, reminders, audit trail,
 * the event editor for one occurrence or the series, maps, social media posts, printing.
 */

/* Left edge that centres a window of the given width over this one. */
function getPopLeft(width) {
	var left = window.screenX != null ? window.screenX : window.screenLeft;
	var outer = window.outerWidth || document.documentElement.clientWidth;
	return Math.max(0, Math.round(left + (outer - width) / 2));
}

/* Top edge that centres a window of the given height over this one. */
function getPopTop(height) {
	var top = window.screenY != null ? window.screenY : window.screenTop;
	var outer = window.outerHeight || document.documentElement.clientHeight;
	return Math.max(0, Math.round(top + (outer - height) / 2));
}

/* Opens url in a named pop-up window of the given size, centred, and brings it forward. */
function popWindow(url, name, width, height) {
	var w = window.open(url, name, 'status=no,location=no,menubar=no,toolbar=no,scrollbars=yes,resizable=yes,width='
			+ width + ',height=' + height + ',left=' + getPopLeft(width) + ',top=' + getPopTop(height));
	if (w != null) {
		w.focus();
	}
	return w;
}

/* The details of an event; julian is the day shown (absent or < 1: none). */
function popItem(cal_item_id, julian, integrated) {
	var url = 'ViewItem.html?cal_item_id=' + cal_item_id;
	if (julian != null && julian > 0) {
		url += '&dtwhen=' + julian;
	}
	popWindow(url, 'ItemDetail', 640, 520);
	return false;
}

/* The reminders of an event; fromEditor is 1 when the user may edit it. */
function popReminder(cal_item_id, fromEditor) {
	popWindow('EditReminder.html?cal_item_id=' + cal_item_id, 'EditReminder', 640, 560);
	return false;
}

/* The audit trail (log entries) of one object. */
function popObjectLogEntries(object_type_id, object_id) {
	popWindow('ViewLogEntriesForObject.html?object_type_id=' + object_type_id + '&object_id=' + object_id,
			'LogEntries', 760, 500);
	return false;
}

/*
 * Edits an event: a one-time event (julian 0) directly; for a recurring one the user picks this
 * occurrence (editseries=1), this and the later ones (editseries=2) or the whole series.
 */
function popInstanceOrSeries(cal_item_id, julian) {
	var url = 'EditItem.html?cal_item_id=' + cal_item_id;
	if (!julian) {
		window.location = url;
		return false;
	}
	var old = document.getElementById('IDInstanceOrSeries');
	if (old != null) {
		old.parentNode.removeChild(old);
	}
	var div = document.createElement('DIV');
	div.id = 'IDInstanceOrSeries';
	div.className = 'MHDialog InstanceOrSeries';
	var choices = [['This occurrence', '&editseries=1&instance=' + julian],
			['This and later occurrences', '&editseries=2&instance=' + julian],
			['All occurrences', ''], ['Cancel', null]];
	for (var i = 0; i < choices.length; i++) {
		var b = document.createElement('BUTTON');
		b.type = 'button';
		b.appendChild(document.createTextNode(choices[i][0]));
		b.onclick = (function (extra) {
			return function () {
				div.parentNode.removeChild(div);
				if (extra != null) {
					window.location = url + extra;
				}
			};
		})(choices[i][1]);
		div.appendChild(b);
	}
	document.body.appendChild(div);
	return false;
}

/* Copies an event from its detail window: the editor opens with a copy. */
function copyEvent(cal_item_id) {
	var url = 'EditItem.html?cal_item_id=' + cal_item_id + '&dupeevent=1';
	if (window.opener != null && !window.opener.closed) {
		window.opener.location = url;
		window.close();
	} else {
		window.location = url;
	}
	return false;
}

/* A map of an address, with the map service's URL prefix (property MapURL). */
function popMap(address, mapURL) {
	if (address == null || address.replace(/\s/g, '') == '') {
		return false;
	}
	window.open(mapURL + encodeURIComponent(address), 'Map');
	return false;
}

/* A map of a latitude and longitude. */
function popMapLatLong(latitude, longitude, mapURL) {
	if (latitude === '' || longitude === '') {
		return false;
	}
	window.open(mapURL + encodeURIComponent(latitude + ',' + longitude), 'Map');
	return false;
}

/* The social media posts of an event. */
function showMediaPostsWindow(cal_item_id) {
	popWindow('SocialMediaPost.html?cal_item_id=' + cal_item_id, 'MediaPosts', 760, 560);
	return false;
}

/* Prints the page. */
function printCalendar() {
	window.print();
	return false;
}
