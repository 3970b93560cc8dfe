/*
 * EditReminder.js - the reminder rows (fieldset.AlarmRow) of EditReminder: each has a time-units
 * drop-down (select.AlarmIncrement: 60, 3600 or 86400 seconds) linked through data-linked-element
 * to a drop-down of counts (its data-value is the count stored). A count of 0 is no reminder.
 */
var REMINDER_COUNTS = { 60: 59, 3600: 48, 86400: 60 };

/* Fills the count drop-down linked to the units drop-down unitsID; keepValue keeps the chosen count. */
function initLinkedDropdown(unitsID, keepValue) {
	var units = document.getElementById(unitsID);
	if (units == null) {
		return true;
	}
	var counts = document.getElementById(units.getAttribute('data-linked-element'));
	if (counts == null) {
		return true;
	}
	var current = keepValue ? parseInt(counts.value, 10) : parseInt(counts.getAttribute('data-value'), 10);
	var max = REMINDER_COUNTS[units.value] || 60;
	if (isNaN(current) || current < 0) {
		current = 0;
	}
	current = Math.min(current, max);
	counts.options.length = 0;
	for (var i = 0; i <= max; i++) {
		counts.options[i] = new Option(String(i), String(i), false, i == current);
	}
	return true;
}

/* Fills every count drop-down of the page. */
function initAllDropdowns() {
	var all = document.querySelectorAll('select.AlarmIncrement');
	for (var i = 0; i < all.length; i++) {
		if (!all[i].id) {
			all[i].id = 'IDAlarmIncrement' + i;
		}
		initLinkedDropdown(all[i].id, false);
	}
	setShowButton();
}

/* Removes a reminder row: hidden, with a count of 0 so that it is not saved. */
function hideFieldset(id) {
	var fs = document.getElementById(id);
	if (fs != null) {
		var counts = fs.querySelectorAll('select');
		for (var i = 0; i < counts.length; i++) {
			if (!/AlarmIncrement/.test(counts[i].className)) {
				counts[i].value = '0';
			}
		}
		fs.style.display = 'none';
	}
	setShowButton();
	return false;
}

/* Shows the next unused reminder row (one hour before the event). */
function showFieldSet() {
	var rows = document.querySelectorAll('fieldset.AlarmRow');
	for (var i = 0; i < rows.length; i++) {
		if (rows[i].style.display == 'none') {
			var units = rows[i].querySelector('select.AlarmIncrement');
			if (units != null) {
				units.value = '3600';
				initLinkedDropdown(units.id, false);
				var counts = document.getElementById(units.getAttribute('data-linked-element'));
				if (counts != null) {
					counts.value = '1';
				}
			}
			rows[i].style.display = 'block';
			break;
		}
	}
	setShowButton();
	return false;
}

/* The Add button shows while a row is left to add. */
function setShowButton() {
	var btn = document.getElementById('IDbtnShowAlarmRow');
	if (btn != null) {
		btn.disabled = document.querySelectorAll('fieldset.AlarmRow[style*="none"]').length == 0;
	}
}

/* Fits a pop-up window to its content. */
function sizeWindow() {
	if (window.opener == null) {
		return;
	}
	var h = Math.min(document.documentElement.scrollHeight + 80, screen.availHeight - 40);
	window.resizeTo(Math.max(window.outerWidth, 640), h);
}
