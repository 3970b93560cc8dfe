/*
 * mover.js - the two-list "mover" controls (com.MilaTor.servlet.HTMLMover/AdaptiveMover): options
 * move between the available and the selected list; a hidden input holds the selected values as CSV.
 */

/* The values of all options of a select as a CSV list. */
function getAllOptionsAsCSVList(sel) {
	var values = [];
	for (var i = 0; i < sel.options.length; i++) {
		if (sel.options[i].value !== '') {
			values.push(sel.options[i].value);
		}
	}
	return values.join(',');
}

/* The values of the selected options of a select as a CSV list. */
function getSelectedOptionsAsCSVList(sel) {
	var values = [];
	for (var i = 0; i < sel.options.length; i++) {
		if (sel.options[i].selected && sel.options[i].value !== '') {
			values.push(sel.options[i].value);
		}
	}
	return values.join(',');
}

/* Stores the selected list in the hidden input and tells its listeners. */
function saveMoverValues(sel, hidden) {
	if (hidden == null) {
		return;
	}
	if (typeof sel.saveMethod == 'function') {
		sel.saveMethod(sel, hidden);
	} else {
		hidden.value = getAllOptionsAsCSVList(sel);
	}
	if (typeof fChanged != 'undefined') {
		fChanged = true;
	}
	if (typeof hidden.onchange == 'function') {
		hidden.onchange();
	}
}

/*
 * Moves the selected options from avail to sel (direction 1) or back (-1), keeping option
 * groups, and saves the selected list in hidden.
 */
function moverEvent(avail, sel, direction, hidden) {
	var from = direction > 0 ? avail : sel, to = direction > 0 ? sel : avail;
	var moved = [];
	for (var i = from.options.length - 1; i >= 0; i--) {
		var opt = from.options[i];
		if (opt.selected) {
			moved.unshift(opt);
		}
	}
	for (var j = 0; j < moved.length; j++) {
		var o = moved[j], group = o.parentNode.tagName == 'OPTGROUP' ? o.parentNode.label : null;
		var dest = to;
		if (group != null) {
			var groups = to.getElementsByTagName('OPTGROUP');
			dest = null;
			for (var g = 0; g < groups.length; g++) {
				if (groups[g].label == group) {
					dest = groups[g];
				}
			}
			if (dest == null) {
				dest = document.createElement('OPTGROUP');
				dest.label = group;
				to.appendChild(dest);
			}
		}
		o.selected = false;
		dest.appendChild(o);
		if (direction > 0 && typeof sel.onAdd == 'function') {
			sel.onAdd(o, 'add');
		}
	}
	saveMoverValues(sel, hidden);
	return false;
}

/* Moves the selected options of sel up (1) or down (-1) one place. */
function moveSelected(sel, direction) {
	var opts = sel.options, i;
	if (direction > 0) {
		for (i = 1; i < opts.length; i++) {
			if (opts[i].selected && !opts[i - 1].selected) {
				sel.insertBefore(opts[i], opts[i - 1]);
			}
		}
	} else {
		for (i = opts.length - 2; i >= 0; i--) {
			if (opts[i].selected && !opts[i + 1].selected) {
				sel.insertBefore(opts[i + 1], opts[i]);
			}
		}
	}
	if (typeof fChanged != 'undefined') {
		fChanged = true;
	}
	return false;
}

/* moveSelected(), then saves the order in hidden. */
function moveSelectedSave(sel, direction, hidden) {
	moveSelected(sel, direction);
	saveMoverValues(sel, hidden);
	return false;
}

/* Selects every option of sel so that all of them are submitted (in their order). */
function xferAllSelValues(sel) {
	if (sel != null) {
		for (var i = 0; i < sel.options.length; i++) {
			sel.options[i].selected = true;
		}
	}
	return true;
}
