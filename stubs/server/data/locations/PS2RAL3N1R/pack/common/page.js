// Called by the app once the page has loaded: d.fav tells whether the object is a favourite,
// d.note holds the user's note (undefined when there is none).
function initData(d) {
  document.getElementById('fav').style.display = d.fav ? 'none' : '';
  document.getElementById('unfav').style.display = d.fav ? '' : 'none';
  document.getElementById('note').textContent = d.note ? d.note : '';
}
