/* Page background: puts the macro's image behind the page, and its colour behind the page content. */
document.addEventListener('DOMContentLoaded', function () {
    var marker = document.querySelector('.am-page-background');
    if (!marker) {
        return;
    }
    var image = marker.getAttribute('data-image');
    var color = marker.getAttribute('data-color');
    if (image) {
        document.body.style.background = 'url("' + image + '") center / cover fixed no-repeat';
    }
    if (color) {
        var content = document.getElementById('main-content') || document.body;
        content.style.backgroundColor = color;
        content.style.padding = '1rem';
        if (color === '#000' || color.indexOf('rgb(0, 0, 0') === 0) {
            content.style.color = '#fff';
        }
    }
});
