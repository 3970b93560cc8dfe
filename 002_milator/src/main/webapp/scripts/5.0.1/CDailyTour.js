/*
 * CDailyTour - the handlers of the product tours (see com.milator.cdaily.support.Tour): a tour
 * that ends is recorded as seen, one that is finished as completed (JSONRequest MARK_TOUR_*),
 * so that it stops showing.
 */
define([], function () {
	var tourID = null;

	function mark(request) {
		if (tourID == null) {
			return;
		}
		var xhr = new XMLHttpRequest();
		xhr.open('GET', 'json/Tour.html?request_number=' + request + '&TourID=' + encodeURIComponent(tourID), true);
		xhr.send();
	}

	return {
		setTourID: function (id) {
			tourID = id;
		},
		onbeforechange: function () {
			return true;
		},
		onchange: function () {
		},
		onafterchange: function () {
		},
		oncomplete: function () {
			mark('MARK_TOUR_COMPLETED');
			tourID = null;
		},
		onexit: function () {
			mark('MARK_TOUR_SEEN');
			tourID = null;
		}
	};
});
