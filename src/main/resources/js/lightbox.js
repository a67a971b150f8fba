/* Image gallery: a click on an item opens its image large; a click on the large view closes it. */
document.addEventListener('click', function (event) {
    var open = event.target.closest('.am-lightbox');
    if (open) {
        open.parentNode.removeChild(open);
        return;
    }
    var item = event.target.closest('.am-gallery-item');
    if (!item) {
        return;
    }
    event.preventDefault();
    var box = document.createElement('div');
    box.className = 'am-lightbox';
    var image = document.createElement('img');
    image.className = 'animate__animated animate__zoomIn';
    image.src = item.getAttribute('data-src');
    box.appendChild(image);
    document.body.appendChild(box);
});
