/*
 * mobile-min.js - the mobile pages (ViewMobile, MobileEditItem, mobile EditReminder). The calendar
 * list is drawn by ViewMobile.html?action=render into ContentDiv; an event by action=item.
 * Loaded before dojo.js, so it uses no Dojo at load time.
 */
var oCache = {
	pages: {},
	clear: function () {
		this.pages = {};
	}
};

/* Today's day number (the Julian day numbers of com.MilaTor.dates.SaneDate). */
function todayJulian() {
	var d = new Date();
	return Math.floor(Date.UTC(d.getFullYear(), d.getMonth(), d.getDate()) / 86400000) + 2440588;
}

function mobileLoad(url, append) {
	var div = document.getElementById(typeof calContentDivName != 'undefined' ? calContentDivName : 'ContentDiv');
	if (div == null) {
		window.location = url;
		return;
	}
	var xhr = new XMLHttpRequest();
	xhr.open('GET', url + '&integral=1' + (typeof criteria != 'undefined' && criteria ? '&' + criteria : ''), true);
	xhr.onload = function () {
		if (append) {
			div.insertAdjacentHTML('beforeend', xhr.responseText);
		} else {
			div.innerHTML = xhr.responseText;
		}
	};
	xhr.send();
}

/* Shows the list from the selected day moved by days. */
function advanceDisplay(days) {
	if (iJulianDate == null) {
		iJulianDate = todayJulian();
	}
	iJulianDate += days;
	mobileLoad('ViewMobile.html?action=render&date=' + iJulianDate, false);
	setViewIcons(true);
}

function setViewIcons(monthShown) {
	var m = document.getElementById('MonthView'), d = document.getElementById('DayView');
	if (m != null && d != null) {
		m.style.display = monthShown ? 'none' : 'block';
		d.style.display = monthShown ? 'block' : 'none';
	}
}

/* The page's actions: previous, next, today, MonthView, DayView, item, EditReminders, scroll-up/down. */
function handleAction(verb, arg1, arg2) {
	switch (verb) {
		case 'previous':
			mobileLoad('ViewMobile.html?action=render&dir=-1&date=' + (iJulianDate || todayJulian()), false);
			iJulianDate = (iJulianDate || todayJulian()) - 31;
			break;
		case 'next':
			advanceDisplay(31);
			break;
		case 'today':
			iJulianDate = todayJulian();
			advanceDisplay(0);
			break;
		case 'MonthView':
		case 'DayView':
			advanceDisplay(0);
			break;
		case 'item':
			mobileLoad('ViewMobile.html?action=item&cal_item_id=' + arg1 + '&date=' + arg2, false);
			setViewIcons(false);
			break;
		case 'EditReminders':
			window.location = 'EditReminder.html?cal_item_id=' + arg1 + '&mobile=1';
			break;
		case 'scroll-down':
			iJulianDate = (iJulianDate || todayJulian()) + 31;
			mobileLoad('ViewMobile.html?action=render&date=' + iJulianDate, true);
			break;
		default:
			break;
	}
	return false;
}

/* Shows the login or the logout icon as the user is logged in or not (the page draws them so). */
function setLoginIcons(loginID, logoutID, newEventID) {
	return true;
}

function bookmarkPage() {
	window.location = 'ViewMobile.html?date=' + (iJulianDate || todayJulian());
}

function initiateLogout() {
	window.location = 'login.html?action=LOGOUT';
}

function refreshViewDropdown() {
	var f = document.frmViewMobile || document.forms[0];
	if (f != null) {
		f.submit();
	}
}

function saveOptionsForm() {
	refreshViewDropdown();
}

/* Shows one of a pair of expand/collapse controls and the element they control. */
function toggleElements(expandID, collapseID, targetID) {
	var target = document.getElementById(targetID), show = target != null && target.style.display == 'none';
	if (target != null) {
		target.style.display = show ? '' : 'none';
	}
	var e = document.getElementById(expandID), c = document.getElementById(collapseID);
	if (e != null) {
		e.style.display = show ? 'none' : '';
	}
	if (c != null) {
		c.style.display = show ? '' : 'none';
	}
	return false;
}

function popConfirmDelete() {
	return confirm('Delete this event?');
}

function setDefaultEndDate(force) {
	var f = document.frmEditItem;
	if (f && f.ending_date && (force || f.ending_date.value === '')) {
		f.ending_date.value = f.starting_date.value;
	}
	return true;
}

/* The end time becomes an hour after the start time while it is empty (or always with force). */
function setDefaultEndTime(localeInfo, force) {
	var f = document.frmEditItem;
	if (!f || !f.starting_time || !f.ending_time || (!force && f.ending_time.value !== '')) {
		return true;
	}
	var m = /^(\d{1,2}):(\d{2})/.exec(f.starting_time.value);
	if (m) {
		var h = (parseInt(m[1], 10) + 1) % 24;
		f.ending_time.value = (h < 10 ? '0' : '') + h + ':' + m[2];
	}
	return true;
}

function focusPicker(id) {
	var fld = document.getElementById(id);
	if (fld != null) {
		fld.focus();
		if (typeof fld.showPicker == 'function') {
			try {
				fld.showPicker();
			} catch (e) {
			}
		}
	}
	return false;
}

function startCalendarPicker(value, localeInfo, id) {
	return focusPicker(id);
}

function startTimePicker(title, value, localeInfo, id) {
	return focusPicker(id);
}

/* Shows the recurrence options for the type (3 is one time: none). */
function setRecurrenceOptions(divID, recType) {
	var div = document.getElementById(divID);
	if (div != null) {
		div.style.display = recType == 3 ? 'none' : 'block';
		div.className = 'DividerDiv RecurType' + recType;
	}
	return true;
}

function refreshCalendarDependents(select) {
	var form = select.form;
	if (form != null && form.elements['refresh_form'] != null) {
		form.elements['refresh_form'].value = '1';
		form.submit();
	}
	return true;
}

function locationUpdateHandler(value) {
	return true;
}
