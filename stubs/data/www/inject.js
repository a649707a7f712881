document.body.setAttribute('data-injected', 'true');
