/*
 * EditItem.js - the event editor (EditItem, BulkExceptionAdd): recurrence options, dates and
 * times, exception dates, locations, the resource list with quantities and its filter, and the
 * dialog that carries changes over to linked events (LinkedEventUpdater).
 */

/* The value of the checked radio button of a group (or of a single field). */
function getRadioValue(group) {
	if (group == null) {
		return null;
	}
	if (group.length == null) {
		return group.checked || group.type != 'radio' ? group.value : null;
	}
	for (var i = 0; i < group.length; i++) {
		if (group[i].checked) {
			return group[i].value;
		}
	}
	return null;
}

/*
 * Shows the options of a recurrence type (OneTime, Daily, Weekly, Monthly, Annual, SpecificDates):
 * the type is the class of the recurrence cell (the style sheet shows the parts that apply) and
 * the event's own dates show only for a one-time event.
 */
function setRecurrenceOptions(type) {
	var td = document.getElementById('RecurrenceTD');
	if (td != null) {
		td.className = type;
	}
	var oneTime = type == 'OneTime';
	var ids = ['IDchkGroupStartDate', 'IDchkGroupEndDate'];
	for (var i = 0; i < ids.length; i++) {
		var e = document.getElementById(ids[i]);
		if (e != null) {
			e.style.display = oneTime ? '' : 'none';
		}
	}
	if (type == 'SpecificDates') {
		var t = document.getElementById('IDexceptionsTable');
		if (t != null) {
			t.style.display = '';
		}
	}
	if (!oneTime && document.frmEditItem) {
		var f = document.frmEditItem;
		if (f.recurrence_start && f.recurrence_start.value === '' && f.starting_date) {
			setDijitValue('IDrecurrence_start', f.starting_date.value);
		}
	}
	return true;
}

/* "On day n of the month" chosen. */
function setOnOn() {
	var r = document.getElementById('idRecurOn');
	if (r != null) {
		r.checked = true;
	}
	return true;
}

/* "Every ..." chosen. */
function setEveryOn() {
	var r = document.getElementById('idRecurEvery');
	if (r != null) {
		r.checked = true;
	}
	return true;
}

function dijitOf(id) {
	return (typeof dijit != 'undefined' && dijit.registry) ? dijit.registry.byId(id) : null;
}

function setDijitValue(id, value) {
	var w = dijitOf(id);
	if (w != null) {
		w.set(typeof value == 'string' ? 'displayedValue' : 'value', value);
	} else if (document.getElementById(id) != null) {
		document.getElementById(id).value = value;
	}
}

/* A new event: the end date follows the start date. */
function setEndDate() {
	var start = dijitOf('IDstarting_date'), end = dijitOf('IDending_date');
	if (start != null && end != null) {
		var s = start.get('value'), e = end.get('value');
		if (s != null && (e == null || e < s)) {
			end.set('value', s);
		}
	} else if (document.frmEditItem && document.frmEditItem.ending_date.value === '') {
		document.frmEditItem.ending_date.value = document.frmEditItem.starting_date.value;
	}
	return true;
}

/* The end time follows the start time (one hour later) while it is empty or earlier. */
function setDefaultEndTime() {
	var start = dijitOf('IDstarting_time'), end = dijitOf('IDending_time');
	if (start != null && end != null) {
		var s = start.get('value'), e = end.get('value');
		if (s != null && (e == null || e <= s)) {
			end.set('value', new Date(s.getTime() + 3600000));
		}
	}
	return true;
}

/* Adds a date to the list of exception (or specific) dates. */
function AddDate(textarea, value) {
	value = String(value || '').replace(/^\s+|\s+$/g, '');
	if (value === '') {
		return false;
	}
	var lines = textarea.value.split(/\r?\n/);
	for (var i = 0; i < lines.length; i++) {
		if (lines[i] == value) {
			return false;
		}
	}
	textarea.value = (textarea.value.replace(/\s+$/, '') + '\n' + value).replace(/^\n/, '');
	if (typeof fChanged != 'undefined') {
		fChanged = true;
	}
	return true;
}

/*
 * A location was chosen or typed: an existing one (its id) sends the form back with refresh_form=1
 * so that its address shows; a new name is kept as typed.
 */
function locationUpdateHandler(value) {
	var f = document.frmEditItem;
	if (f == null) {
		return true;
	}
	if (f.location_id && f.location_id.value != null) {
		var ids = f.location_id.tagName == 'SELECT' ? f.location_id.options : [];
		for (var i = 0; i < ids.length; i++) {
			if (ids[i].value == value || ids[i].text == value) {
				f.location_id.value = ids[i].value;
			}
		}
	}
	if (typeof fChanged != 'undefined') {
		fChanged = true;
	}
	return true;
}

/* Bypasses the unsaved-changes warning on the return button when the user agrees to lose them. */
function manualWarn() {
	if (typeof fChanged != 'undefined' && fChanged) {
		if (!confirm(sFormChangeWarning || 'Changes you made will be lost.')) {
			return false;
		}
		fChanged = false;
	}
	return true;
}

/* ---- resources ---- */

/* Saves the selected resources and their quantities as {"values":[[id,quantity],...]}. */
function saveResourcesWithQuantities(sel, hidden) {
	var values = [];
	for (var i = 0; sel != null && i < sel.options.length; i++) {
		var o = sel.options[i];
		if (o.value !== '') {
			values.push([o.value, o.getAttribute('data-qty-used') || '1']);
		}
	}
	hidden.value = JSON.stringify({ values: values });
}

var resourceBeingEdited = null;

function resourceInfo(id) {
	if (typeof resources == 'undefined') {
		return null;
	}
	for (var i = 0; i < resources.items.length; i++) {
		if (String(resources.items[i].resource_id) == String(id)) {
			return resources.items[i];
		}
	}
	return null;
}

/* Context menu or move: 'edit' asks for the quantity, 'about' shows the description. */
function addResourceToMoverHandler(option, action) {
	if (option == null || option.tagName != 'OPTION') {
		return;
	}
	var dlg = dijit.registry.byId('resourceQuantityDialog');
	if (dlg == null) {
		return;
	}
	resourceBeingEdited = option;
	var info = resourceInfo(option.value) || {};
	var desc = document.getElementById('IDcdResourceDescription');
	desc.innerHTML = desc.getAttribute('data-label') + '<br>' + (info.description || '');
	desc.style.display = (action == 'about' && info.description) ? 'block' : 'none';
	document.getElementById('idQtyAvailableEdit').value = option.getAttribute('data-qty-oh') || info.quantity || '';
	document.getElementById('idQtyUsedEdit').value = option.getAttribute('data-qty-used') || '1';
	if (action == 'edit' || action == 'about') {
		dlg.show();
	}
}

/* Stores the quantity typed for the resource being edited. */
function saveQtyUsed() {
	if (resourceBeingEdited == null) {
		return true;
	}
	var qty = parseInt(document.getElementById('idQtyUsedEdit').value, 10);
	if (!(qty > 0)) {
		qty = 1;
	}
	resourceBeingEdited.setAttribute('data-qty-used', String(qty));
	var hidden = document.getElementById('IDHresource_list');
	if (hidden != null) {
		saveResourcesWithQuantities(document.getElementById('IDselSelresource_list'), hidden);
	}
	if (typeof fChanged != 'undefined') {
		fChanged = true;
	}
	return true;
}

/* Remembers the option clicked for the context menu. */
function updateContextMenuOptions(event) {
	var menu = dijit.registry.byId('resourceContextMenu');
	var e = event || window.event;
	if (menu != null && e && e.target && e.target.tagName == 'OPTION') {
		menu.currentTarget = e.target;
	}
}

/* Titles of the resource options show their descriptions. */
function setupMouseOvers() {
	var lists = ['IDselAvailresource_list', 'IDselSelresource_list'];
	for (var l = 0; l < lists.length; l++) {
		var sel = document.getElementById(lists[l]);
		for (var i = 0; sel != null && i < sel.options.length; i++) {
			var info = resourceInfo(sel.options[i].value);
			if (info != null && info.description) {
				sel.options[i].title = info.description;
			}
		}
	}
}

/* Shows the attribute filters of the resource type chosen. */
function setResourceFilterDiv(id) {
	var type = document.getElementById(id).value;
	var divs = document.querySelectorAll('div[data-filterdiv]');
	for (var i = 0; i < divs.length; i++) {
		divs[i].style.display = divs[i].getAttribute('data-resource_type_id') == type ? 'block' : 'none';
	}
	applyResourceFilter();
}

/* Shows the available resources that match the type, name and attribute filters. */
function applyResourceFilter() {
	var sel = document.getElementById('IDselAvailresource_list');
	if (sel == null || typeof resources == 'undefined') {
		return;
	}
	var typeDD = document.getElementById('IDResourceFilterResourceType');
	var type = typeDD ? typeDD.value : '';
	var nameFld = document.getElementById('IDResourceFilterResourceName');
	var name = nameFld ? nameFld.value.toLowerCase() : '';
	var tests = [];
	if (type !== '') {
		var attrs = document.querySelectorAll('#idResourceTypeFilterOptions' + type + ' select[data-attribute-name]');
		for (var a = 0; a < attrs.length; a++) {
			var dd = attrs[a], ref = dd.getAttribute('data-ref-element');
			var operand = ref ? document.getElementById(ref).value : null;
			if (ref ? operand !== '' : dd.value !== '') {
				tests.push({ name: dd.getAttribute('data-attribute-name'), op: ref ? dd.value : '==', value: ref ? operand : dd.value });
			}
		}
	}
	for (var i = 0; i < sel.options.length; i++) {
		var o = sel.options[i], info = resourceInfo(o.value), show = info != null;
		if (show && type !== '' && String(info.resource_type_id) != type) {
			show = false;
		}
		if (show && name !== '' && String(info.resource_name).toLowerCase().indexOf(name) < 0) {
			show = false;
		}
		for (var t = 0; show && t < tests.length; t++) {
			var v = info[tests[t].name], w = tests[t].value;
			if (v == null) {
				show = false;
			} else if (!isNaN(parseFloat(v)) && !isNaN(parseFloat(w))) {
				v = parseFloat(v);
				w = parseFloat(w);
			}
			if (show) {
				switch (tests[t].op) {
					case '>': show = v > w; break;
					case '>=': show = v >= w; break;
					case '<=': show = v <= w; break;
					case '<': show = v < w; break;
					default: show = String(v) == String(w);
				}
			}
		}
		o.style.display = (show || info == null) ? '' : 'none';
		if (!show) {
			o.selected = false;
		}
	}
}

/* ---- linked events (LinkedEventUpdater dialog) ---- */

/* Enables the save button when at least one linked event is chosen. */
function onLinkedEventCheck(chk) {
	var btn = document.getElementById('IDsubmitLinkedEvents');
	if (btn != null) {
		var dlg = document.getElementById('linkedEventUpdater');
		btn.disabled = dlg == null || dlg.querySelectorAll('tbody input[type=checkbox]:checked').length == 0;
	}
	return true;
}

/* The select-all check box of a table of linked events. */
function updateLinkedFields(chk) {
	var boxes = document.getElementsByName(chk.getAttribute('data-linked-field'));
	for (var i = 0; i < boxes.length; i++) {
		boxes[i].checked = chk.checked;
	}
	onLinkedEventCheck(chk);
	return true;
}

/* Sends the choices of the linked-event dialog and shows the result in it. */
function submitLinkedEventsForm() {
	var dlg = dijit.registry.byId('linkedEventUpdater');
	var form = dlg.containerNode.querySelector('form');
	var xhr = new XMLHttpRequest();
	xhr.open('POST', 'LinkedEventUpdater.html', true);
	xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
	xhr.onload = function () {
		dlg.set('content', xhr.responseText);
	};
	var pairs = [], fields = form.querySelectorAll('input[name]');
	for (var i = 0; i < fields.length; i++) {
		if (fields[i].type != 'checkbox' || fields[i].checked) {
			pairs.push(encodeURIComponent(fields[i].name) + '=' + encodeURIComponent(fields[i].value));
		}
	}
	xhr.send(pairs.join('&'));
	return false;
}

/* Mails the results shown in the linked-event dialog to the user. */
function emailLinkedUpdateResults() {
	var dlg = dijit.registry.byId('linkedEventUpdater');
	var xhr = new XMLHttpRequest();
	xhr.open('POST', 'LinkedEventUpdater.html', true);
	xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded');
	xhr.send('action=send&content=' + encodeURIComponent(dlg.containerNode.innerHTML));
	return false;
}
