/*
 * rubber.js - "rubber band" selection on the planner rows: the user drags across a row's area
 * (PlannerRenderer: onmousedown = setupRubber(...) && startRubber(event, area)), and the page's
 * addEventRubber({xOffset, parentX, width}) gets the band's page x, the area's page x and its width.
 */
function startRubber(event, area) {
	var rect = area.getBoundingClientRect();
	var parentX = rect.left + window.pageXOffset;
	var startX = event.pageX;
	var band = document.createElement('DIV');
	band.className = 'MHVPRubber';
	band.style.cssText = 'position:absolute;top:0;height:100%;width:0;background:#9bd;opacity:0.5;left:' + (startX - parentX) + 'px';
	area.appendChild(band);

	function clamp(x) {
		return Math.min(Math.max(x, parentX), parentX + rect.width);
	}
	function move(e) {
		var x = clamp(e.pageX);
		band.style.left = (Math.min(x, startX) - parentX) + 'px';
		band.style.width = Math.abs(x - startX) + 'px';
	}
	function up(e) {
		document.removeEventListener('mousemove', move);
		document.removeEventListener('mouseup', up);
		var x = clamp(e.pageX), left = Math.min(x, startX), width = Math.abs(x - startX);
		area.removeChild(band);
		if (width > 2 && typeof addEventRubber == 'function') {
			addEventRubber({ xOffset: left, parentX: parentX, width: width });
		}
	}
	document.addEventListener('mousemove', move);
	document.addEventListener('mouseup', up);
	if (event.preventDefault) {
		event.preventDefault();
	}
	return false;
}
