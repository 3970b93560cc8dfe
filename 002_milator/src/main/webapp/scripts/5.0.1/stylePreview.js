/*
 * stylePreview.js - shows the event-type style being edited (EditType) on the preview text.
 */
function updatePreview() {
	var p = document.getElementById('IDPreviewText');
	if (p == null) {
		return;
	}
	function val(id) {
		var e = document.getElementById(id);
		return e == null ? '' : String(e.value).replace(/^\s+|\s+$/g, '');
	}
	function color(c) {
		return /^[0-9a-fA-F]{3}([0-9a-fA-F]{3})?$/.test(c) ? '#' + c : c;
	}
	var cell = p.parentNode;
	cell.style.backgroundColor = color(val('IDBackgroundColor'));
	p.style.color = color(val('IDTextColor'));
	p.style.fontFamily = val('IDFontFamily');
	var size = val('IDFontSize');
	p.style.fontSize = /^[0-9.]+$/.test(size) ? size + 'pt' : size;
	var deco = val('IDDecoration');
	p.style.textDecoration = deco == 'default' ? '' : deco;
	return true;
}
if (window.addEventListener) {
	window.addEventListener('load', updatePreview);
}
