/* Flip card: a card that turns on click flips over, and back, at each click. */
document.addEventListener('click', function (event) {
    var card = event.target.closest('.am-flip-on-click');
    if (card) {
        card.classList.toggle('is-flipped');
    }
});
