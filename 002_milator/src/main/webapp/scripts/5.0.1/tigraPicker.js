/*
 * tigraPicker.js - the colour picker of the style pages: TCP.popup(field) lets the user pick a
 * colour and writes it into the field as #rrggbb (firing its change handler).
 */
var TCP = {
	popup: function (field) {
		var picker = document.createElement('INPUT');
		picker.type = 'color';
		var v = String(field.value).replace(/^#/, '');
		picker.value = /^[0-9a-fA-F]{6}$/.test(v) ? '#' + v.toLowerCase() : '#000000';
		picker.style.position = 'absolute';
		picker.style.opacity = '0';
		field.parentNode.appendChild(picker);
		picker.addEventListener('change', function () {
			field.value = picker.value;
			if (typeof field.onchange == 'function') {
				field.onchange();
			}
			if (typeof fChanged != 'undefined') {
				fChanged = true;
			}
			picker.parentNode.removeChild(picker);
		});
		picker.click();
		return false;
	}
};
