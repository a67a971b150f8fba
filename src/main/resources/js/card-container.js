/* Card container: a click on a tag shows only the cards whose tags hold it; "*" shows them all. */
document.addEventListener('click', function (event) {
    var button = event.target.closest('.am-card-filter');
    if (!button) {
        return;
    }
    var container = button.closest('.am-card-container');
    var filter = button.getAttribute('data-filter');
    container.querySelectorAll('.am-card-filter').forEach(function (other) {
        other.classList.toggle('is-link', other === button);
    });
    container.querySelectorAll('.am-card-cell').forEach(function (cell) {
        var tags = (cell.getAttribute('data-tag') || '').split(/\s+/);
        cell.style.display = filter === '*' || tags.indexOf(filter) >= 0 ? '' : 'none';
    });
});
