/*
 * date-picker.js - a pop-up month calendar for a date field: show_calendar('form.field', value).
 * Labels, icons and the date format come from DPHelper.js (MonthLabels, DaysOfWeek, StartDOW,
 * DateSep, PartOrder, cTitle, NextMonth/NextYear/PrevMonth/PrevYear and their cAlt* texts).
 */
function dpParse(value) {
	var parts = String(value || '').split(DateSep), d = {};
	if (parts.length == 3) {
		for (var i = 0; i < 3; i++) {
			d[PartOrder.charAt(i)] = parseInt(parts[i], 10);
		}
		if (d.Y < 100) {
			d.Y += 2000;
		}
		var date = new Date(d.Y, d.M - 1, d.D);
		if (!isNaN(date.getTime())) {
			return date;
		}
	}
	return new Date();
}

function dpFormat(date) {
	var v = { Y: String(date.getFullYear()), M: ('0' + (date.getMonth() + 1)).slice(-2), D: ('0' + date.getDate()).slice(-2) };
	return v[PartOrder.charAt(0)] + DateSep + v[PartOrder.charAt(1)] + DateSep + v[PartOrder.charAt(2)];
}

function show_calendar(fieldPath, value) {
	var names = fieldPath.split('.'), field = document.forms[names[0]].elements[names[1]];
	var shown = dpParse(value), div = document.getElementById('IDDatePicker');
	if (div == null) {
		div = document.createElement('DIV');
		div.id = 'IDDatePicker';
		div.className = 'DatePicker';
		document.body.appendChild(div);
	}
	var r = field.getBoundingClientRect();
	div.style.cssText = 'position:absolute;z-index:100;background:#fff;border:1px solid #888;padding:4px;left:'
			+ (r.left + window.pageXOffset) + 'px;top:' + (r.bottom + window.pageYOffset) + 'px';

	function button(icon, alt, months) {
		return '<img src="' + icon + '" alt="' + alt + '" title="' + alt + '" data-months="' + months + '" style="cursor:pointer">';
	}
	function render() {
		var y = shown.getFullYear(), m = shown.getMonth();
		var html = '<div style="text-align:center">' + button(PrevYear, cAltPrevYear, -12) + button(PrevMonth, cAltPrevMonth, -1)
				+ ' <b>' + MonthLabels[m] + ' ' + y + '</b> ' + button(NextMonth, cAltNextMonth, 1) + button(NextYear, cAltNextYear, 12)
				+ '</div><table title="' + cTitle + '"><tr>';
		for (var i = 0; i < 7; i++) {
			html += '<th>' + DaysOfWeek[(StartDOW - 1 + i) % 7] + '</th>';
		}
		html += '</tr><tr>';
		var first = new Date(y, m, 1), lead = (first.getDay() - (StartDOW - 1) + 7) % 7;
		var days = new Date(y, m + 1, 0).getDate();
		for (i = 0; i < lead; i++) {
			html += '<td></td>';
		}
		for (var d = 1; d <= days; d++) {
			html += '<td><a href="#" data-day="' + d + '">' + d + '</a></td>';
			if ((lead + d) % 7 == 0) {
				html += '</tr><tr>';
			}
		}
		div.innerHTML = html + '</tr></table>';
	}
	div.onclick = function (e) {
		var t = e.target;
		if (t.getAttribute('data-months')) {
			shown = new Date(shown.getFullYear(), shown.getMonth() + parseInt(t.getAttribute('data-months'), 10), 1);
			render();
		} else if (t.getAttribute('data-day')) {
			field.value = dpFormat(new Date(shown.getFullYear(), shown.getMonth(), parseInt(t.getAttribute('data-day'), 10)));
			div.parentNode.removeChild(div);
		}
		return false;
	};
	render();
}
