/*
 * CustomPicker.js - the pages of the custom field pickers (CustomPicker servlet, one folder deep):
 * search defaults per field, sorting by a column, row highlighting and handing the chosen value
 * back to the editor window that opened the picker (customPickerResult, scripts/5.0.1/CustomPicker.js).
 */

/* The search field changed: fill in what was last searched for in it (aDefaults). */
function adjustSelections(form) {
	if (typeof aDefaults == 'undefined') {
		return;
	}
	var field = form.SearchFieldDD.value;
	for (var i = 0; i < aDefaults.length; i++) {
		if (aDefaults[i][0] == field) {
			form.SearchFor.value = aDefaults[i][1];
			form.SearchOptionsDD.value = aDefaults[i][2];
			return;
		}
	}
	form.SearchFor.value = '';
}

/* Sorts the results by a column; a second click reverses the order. */
function setSort(field) {
	var form = document.frmPicker;
	if (form.SortExpr.value == field) {
		form.Direction.value = form.Direction.value == 'ASC' ? 'DESC' : 'ASC';
	} else {
		form.SortExpr.value = field;
		form.Direction.value = 'ASC';
	}
	form.submit();
}

function row_on(id) {
	document.getElementById(id).className = 'PickerRowHot';
}

function row_off(id) {
	document.getElementById(id).className = '';
}

/* The value of the row clicked goes back to the field the picker was opened for. */
function sendResult(value) {
	if (window.opener != null && !window.opener.closed && typeof window.opener.customPickerResult == 'function') {
		window.opener.customPickerResult(value);
	}
	window.close();
}
