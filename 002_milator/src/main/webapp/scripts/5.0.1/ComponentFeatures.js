/*
 * ComponentFeatures.js - the feature selection form of ComponentLicensedFeature: check boxes
 * name=licensed_features with data-cost; packs list their features in data-child-features; the
 * total goes to IDtxtCost (less the non-profit discount of IDtxtNPDiscount when over its threshold).
 */

/* Shows or hides the information block (div id=feature) of a feature. */
function toggleDiv(id) {
	var div = document.getElementById(id);
	if (div != null) {
		div.style.display = (div.style.display == 'block') ? 'none' : 'block';
	}
}

/* Checks a feature from its information block. */
function selectFeature(feature) {
	var chk = document.getElementById('IDchk' + feature);
	if (chk != null && !chk.checked && !chk.disabled) {
		chk.click();
	}
	toggleDiv(feature);
}

/* A pack checked or unchecked: its features follow it (checked and locked while it is). */
function toggleChildren(pack) {
	var chk = document.getElementById('IDchk' + pack);
	var children = (chk.getAttribute('data-child-features') || '').split(' ');
	for (var i = 0; i < children.length; i++) {
		var child = document.getElementById('IDchk' + children[i]);
		if (child != null) {
			child.checked = chk.checked || child.getAttribute('data-selfref') == 'true';
			child.disabled = chk.checked;
		}
	}
	return updateCost();
}

/* A feature of a feature set checked or unchecked. */
function togglePackFeature(feature) {
	var chk = document.getElementById('IDchk' + feature);
	if (chk != null) {
		chk.setAttribute('data-selfref', chk.checked ? 'true' : 'false');
	}
	return updateCost();
}

/* Adds up the cost of the checked features. */
function updateCost() {
	var boxes = document.querySelectorAll('input[name=licensed_features]'), total = 0;
	for (var i = 0; i < boxes.length; i++) {
		var b = boxes[i];
		if (!b.checked || b.disabled) {
			continue;
		}
		var cost = parseFloat(b.getAttribute('data-cost')) || 0;
		var count = b.getAttribute('data-calendar-count');
		if (count != null) {
			cost = Math.min(cost * Math.max(0, parseInt(count, 10)), parseFloat(b.getAttribute('data-maximum-cost')) || Infinity);
		}
		total += cost;
	}
	var np = document.getElementById('IDtxtNPDiscount');
	if (np != null) {
		var discount = 0;
		if (total >= parseFloat(np.getAttribute('data-np-threshold'))) {
			discount = Math.ceil(total * parseFloat(np.getAttribute('data-np-discount')) * 100) / 100;
		}
		np.value = discount.toFixed(2);
		total -= discount;
	}
	var out = document.getElementById('IDtxtCost');
	if (out != null) {
		out.value = '$' + total.toFixed(2);
	}
	return true;
}

/* Puts the form back as it was loaded. */
function handleReset() {
	document.getElementById('IDfrmFeatures').reset();
	var boxes = document.querySelectorAll('input[name=licensed_features][data-child-features]');
	for (var i = 0; i < boxes.length; i++) {
		if (boxes[i].checked) {
			toggleChildren(boxes[i].id.substring(5));
		}
	}
	updateCost();
}
