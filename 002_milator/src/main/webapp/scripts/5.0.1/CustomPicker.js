/*
 * CustomPicker.js - opens a custom field picker from the event editor and takes its result.
 * A picker's Code (custom field definition) calls popCustomPicker('<picker>.html', '<field name>');
 * the picker page calls customPickerResult(value) when a row is chosen.
 */
var customPickerField = null;

function popCustomPicker(url, fieldName, width, height) {
	customPickerField = fieldName;
	if (url.indexOf('/') < 0) {
		url = 'pickers/' + url;
	}
	var w = window.open(url, 'CustomPicker', 'status=no,location=no,menubar=no,toolbar=no,scrollbars=yes,resizable=yes,width='
			+ (width || 640) + ',height=' + (height || 480));
	if (w != null) {
		w.focus();
	}
	return false;
}

function customPickerResult(value) {
	var fld = customPickerField == null ? null : (document.getElementsByName(customPickerField)[0] || document.getElementById(customPickerField));
	if (fld != null) {
		fld.value = value;
		if (typeof fld.onchange == 'function') {
			fld.onchange();
		}
		if (typeof fChanged != 'undefined') {
			fChanged = true;
		}
	}
}
