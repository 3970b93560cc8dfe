/*
 * CalendarChangeAJAX.js - when the calendar of an event changes, what depends on the calendar
 * (event types, resources, custom field tabs) changes too: the editor form is sent back with
 * refresh_form=1 and comes back drawn for the new calendar.
 */
function refreshCalendarDependents(select) {
	var form = select.form;
	if (form == null || form.elements['refresh_form'] == null) {
		return true;
	}
	if (typeof setupFormFieldsForSave == 'function') {
		setupFormFieldsForSave();
	}
	form.elements['refresh_form'].value = '1';
	if (typeof fChanged != 'undefined') {
		fChanged = false;
	}
	form.submit();
	return true;
}
