/* Hide elements: hides the page parts that an am-hide-elements marker names, by Confluence's ids and classes. */
(function () {
    var parts = {
        title: '#title-heading, #title-text',
        breadcrumbs: '#breadcrumb-section',
        sidebar: '.ia-fixed-sidebar, .ia-splitter-left',
        comments: '#comments-section',
        labels: '#labels-section, #likes-and-labels-container',
        metadata: '.page-metadata',
        header: '#header',
        footer: '#footer'
    };
    document.addEventListener('DOMContentLoaded', function () {
        document.querySelectorAll('.am-hide-elements').forEach(function (marker) {
            marker.getAttribute('data-hide').split(/\s+/).forEach(function (name) {
                if (parts[name]) {
                    document.querySelectorAll(parts[name]).forEach(function (element) {
                        element.style.display = 'none';
                    });
                }
            });
        });
    });
})();
